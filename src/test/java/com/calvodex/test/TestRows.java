/*
 * Writes fixture rows through ResourcesUtil. put replaces a row keyed by its first column, and
 * putTechnician chains puts into the user, login, account, password, portal and contact rows of
 * one sign-in user. Because put deletes before it adds, repeating a call with the same key leaves
 * one row.
 */
package com.calvodex.test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Rows a test needs in the database.
 */
public final class TestRows
{
	/** Puts a row of the columns and values (name, value, ...) in place of those whose first column has the first value. */
	public static void put(String table, Object... columnsAndValues) throws Exception
	{
		// The delete matches only the first column, so every row sharing that value goes; callers
		// pass a unique id first. An odd argument count throws ArrayIndexOutOfBoundsException
		// after this delete has already run.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, (String) columnsAndValues[0]), columnsAndValues[1], QueryConstants.EQUAL));
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		rows.addRow(row);
		ResourcesUtil.getInstance().add(rows);
	}

	/** A technician who signs in with the password admin. */
	public static void putTechnician(long userId, String loginName) throws Exception
	{
		// The one id serves as user, login, account and contact key, so the rows reference each
		// other with no lookups.
		put("AaaUser", "USER_ID", userId, "FIRST_NAME", loginName);
		put("AaaLogin", "LOGIN_ID", userId, "USER_ID", userId, "NAME", loginName, "DOMAINNAME", "-");
		put("AaaAccount", "ACCOUNT_ID", userId, "LOGIN_ID", userId);
		put("AaaPassword", "ACCOUNT_ID", userId, "PASSWORD", "vNczt9cRONEbg1tt7no/HVoEb/LgJB1Y1YLuR3/YpU5=", "SALT", "c2RamsfxYUHtc2wmJKOllA6=");
		put("PortalUsers", "USERID", userId, "HELPDESKID", 1L, "ISTECHNICIAN", true);
		put("AaaContactInfo", "CONTACTINFO_ID", userId, "EMAILID", loginName + "@localhost");
		put("AaaUserContactInfo", "USER_ID", userId, "CONTACTINFO_ID", userId);
	}
}

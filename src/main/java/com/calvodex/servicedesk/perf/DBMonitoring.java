/*
 * Mails administrators about server problems. notifySystemError finds every contact e-mail of
 * users holding the SDAdmin role through a chain of inner joins, from role to authorized role,
 * account, login, user contact info and contact info. It joins those addresses with commas and
 * hands them with the title and HTML content to NotificationFactory.
 */
package com.calvodex.servicedesk.perf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Tells the administrators of the server's own troubles.
 */
public class DBMonitoring
{
	private static final DBMonitoring DB_MONITORING = new DBMonitoring();

	public static DBMonitoring getInstance()
	{
		return DB_MONITORING;
	}

	/** Mails the error, as HTML, to the mail addresses of the users with the role SDAdmin. */
	public void notifySystemError(String title, String content) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		// These are inner joins, so an admin without a login or contact info adds no address.
		query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
		List<String> addresses = new ArrayList<>();
		// Rows are read from AaaContactInfo, so a user with two contact records adds two
		// addresses.
		Iterator<Row> contacts = DataAccessUtil.getInstance().get(query).getRows("AaaContactInfo");
		while (contacts.hasNext())
		{
			addresses.add(contacts.next().getString("EMAILID"));
		}
		NotificationFactory.getInstance().sendMailNotificationAsHtml(String.join(",", addresses), title, content, null, null);
	}
}

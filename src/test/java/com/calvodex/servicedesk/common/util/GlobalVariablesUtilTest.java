package com.calvodex.servicedesk.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

class GlobalVariablesUtilTest
{
	@BeforeAll
	static void variables() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), new Long[] {501L, 502L}, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalVariableGroup", "GROUPID"), new Long[] {501L, 502L}, QueryConstants.IN));
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		rows.addRow(group(501L, "Company", true));
		rows.addRow(group(502L, "Old", false));
		rows.addRow(variable(501L, "Name", "A&B <Ltd>", false));
		rows.addRow(variable(501L, "Secret", CryptoUtil.encrypt("s3cret"), true));
		rows.addRow(variable(502L, "Name", "gone", false));
		ResourcesUtil.getInstance().add(rows);
	}

	private static Row group(Long id, String name, boolean active)
	{
		Row row = new Row("GlobalVariableGroup");
		row.set("GROUPID", id);
		row.set("NAME", name);
		row.set("ACTIVE", active);
		return row;
	}

	private static Row variable(Long groupId, String key, String value, boolean encrypted)
	{
		Row row = new Row("GlobalVariable");
		row.set("GROUPID", groupId);
		row.set("VARIABLEKEY", key);
		row.set("VARIABLEVALUE", value);
		row.set("IS_ENCRYPTED", encrypted);
		return row;
	}

	@Test
	void variablesExpanded() throws Exception
	{
		String text = "From ${GV.company.name}, key ${GV.Company.Secret}; ${GV.Old.Name} ${GV.Company.None}";
		assertEquals("From A&B <Ltd>, key s3cret; ${GV.Old.Name} ${GV.Company.None}", GlobalVariablesUtil.replace(text, true, false));
		assertEquals("From A&amp;B &lt;Ltd&gt;, key ${GV.Company.Secret}; ${GV.Old.Name} ${GV.Company.None}", GlobalVariablesUtil.replace(text, false, true));
		assertNull(GlobalVariablesUtil.replace(null, true, true));
	}
}

package com.calvodex.servicedesk.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

class PersonalizationUtilTest
{
	@BeforeAll
	static void rows() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), 77L, QueryConstants.EQUAL));
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		rows.addRow(row("reportorder_77", "{\"order\":[3,1]}", 1L));
		rows.addRow(row("columns_77", "[\"subject\"]", null));
		rows.addRow(row("theme_77", "dark", 2L));
		ResourcesUtil.getInstance().add(rows);
	}

	private static Row row(String key, String data, Long helpdeskId)
	{
		Row row = new Row("UserPersonalize");
		row.set("PERSONALIZEKEY", key);
		row.set("PERSONALIZEDDATA", data);
		row.set("CREATEDBY", 77L);
		row.set("HELPDESKID", helpdeskId);
		return row;
	}

	@Test
	void personalizationReadBackAsStored() throws Exception
	{
		AuthUtil.setUserCredential(new Credential("tech", "-", 77L, 77L, List.of()));
		MDHThreadLocal.setHelpdeskId(1L);
		try
		{
			PersonalizationUtil util = PersonalizationUtil.getInstance();
			assertEquals("[3,1]", util.getPersonalization("reportorder").getJSONArray("order").toString());

			JSONObject all = util.readAllUserPersonalization("77");
			assertEquals(Set.of("reportorder", "columns"), all.keySet());
			assertEquals("subject", all.getJSONArray("columns").getString(0));
			assertNull(util.getPersonalization("columns", 77L));
			assertEquals("[3,1]", util.getPersonalizedValue("reportorder", "order").toString());
		}
		finally
		{
			AuthUtil.flushCredentials();
			MDHThreadLocal.remove();
		}
	}
}

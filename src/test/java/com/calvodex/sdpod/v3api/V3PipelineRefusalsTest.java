/*
 * Calls the association_type add API directly through SDPAPIUtil, with no HTTP in between, and
 * reads the status code of the first message in the response status for each bad input. The
 * @BeforeAll starts the service desk context, removes rows left by earlier runs, creates user 901
 * with a login and an account, and adds "Refusal taken" so that a name clash can be provoked.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

class V3PipelineRefusalsTest
{
	@BeforeAll
	static void requester() throws Exception
	{
		// Runs the startup work with a null context and no servlet container; it must run before
		// any API call here.
		new ServiceDeskStartupListener().contextInitialized(null);
		// Removing every association type named like "Refusal*" first lets reruns add the same
		// names again.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AssociationType", "NAME"), "Refusal*", QueryConstants.LIKE));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), 901L, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), 901L, QueryConstants.EQUAL));
		// User 901 gets only a login and an account row; the last case adds as this user and
		// expects 4002.
		DataObject user = ResourcesUtil.getInstance().constructDataObject();
		user.addRow(row("AaaLogin", "LOGIN_ID", 901L, "USER_ID", 901L, "NAME", "requester901"));
		user.addRow(row("AaaAccount", "ACCOUNT_ID", 901L, "LOGIN_ID", 901L));
		ResourcesUtil.getInstance().add(user);
		// Added as user 1; its existence is what makes the later "REFUSAL TAKEN" add a duplicate
		// that differs only in case.
		SDPAPIUtil.invokeAddAPI("association_type", null, new JSONObject().put("name", "Refusal taken"), 1L, false, false, false, false, null, false, false);
	}

	/**
	 * Values alternate column name and value, so row("AaaAccount", "ACCOUNT_ID", 901L, "LOGIN_ID",
	 * 901L) sets two columns; an odd count makes values[i + 1] run past the end and throw.
	 */
	private static Row row(String table, Object... values)
	{
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2)
		{
			row.set((String) values[i], values[i + 1]);
		}
		return row;
	}

	/**
	 * Only the first message is returned, so each case must be refused for a single reason.
	 */
	private static JSONObject refusal(JSONObject input, Long userId) throws Exception
	{
		APIRequest request = SDPAPIUtil.invokeAddAPI("association_type", null, input, userId, false, false, false, false, null, false, false);
		return request.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	@Test
	void invalidInputAndUnauthorizedCallsAreRefused() throws Exception
	{
		// No name at all gives 4012.
		assertEquals(4012, refusal(new JSONObject().put("description", "no name"), 1L).getInt("status_code"));
		// The existing name in other letter case gives 4008.
		assertEquals(4008, refusal(new JSONObject().put("name", "REFUSAL TAKEN"), 1L).getInt("status_code"));
		// "Refusal " plus 100 x's is 108 characters, long enough to give 4014.
		assertEquals(4014, refusal(new JSONObject().put("name", "Refusal " + "x".repeat(100)), 1L).getInt("status_code"));
		// A value that is neither true nor false for is_deleted gives 4001.
		assertEquals(4001, refusal(new JSONObject().put("name", "Refusal type").put("is_deleted", "maybe"), 1L).getInt("status_code"));
		JSONObject unknown = refusal(new JSONObject().put("name", "Refusal extra").put("colour", "red"), 1L);
		// An unknown key is named in the message's fields array.
		assertEquals("[\"colour\"]", unknown.getJSONArray("fields").toString());
		// The same kind of add from user 901 gives 4002.
		assertEquals(4002, refusal(new JSONObject().put("name", "Refusal requester"), 901L).getInt("status_code"));
	}
}

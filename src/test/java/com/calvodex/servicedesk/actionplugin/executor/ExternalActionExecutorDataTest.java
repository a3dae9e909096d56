/*
 * Builds executor data from a JSON object and checks the derived fields, then turns it back into
 * JSON and parses that again to check that the action name, menu id, data and login name survive
 * the round trip.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExternalActionExecutorDataTest
{
	@Test
	void classActionPayloadSurvivesItsJSONForm() throws Exception
	{
		JSONObject json = new JSONObject().put("actionName", "Close request").put("menuID", 7).put("externalActionType", "EXECUTE_CLASS")
				.put("dataJSON", new JSONObject().put("id", 42)).put("additionalProps", new JSONObject().put("LOGIN_NAME", "old"));
		// This top-level login name replaces the "old" LOGIN_NAME in additionalProps, as the
		// assertion two lines down shows.
		json.put("loginName", "administrator");
		ExternalActionExecutorData data = ExternalActionExecutorData.getExecutorDataFromJSON(json);
		// menuID was put as the int 7 and is read back as the long 7L.
		assertEquals(7L, data.menuID);
		// The external action type EXECUTE_CLASS becomes the executor type "CLASS".
		assertEquals("CLASS", data.getAdditionalProps().get("EXECUTORTYPE"));
		assertEquals("administrator", data.getAdditionalProps().get("LOGIN_NAME"));

		ExternalActionExecutorData again = ExternalActionExecutorData.getExecutorDataFromJSON(data.toJSONObject());
		assertEquals("Close request", again.actionName);
		assertEquals(7L, again.menuID);
		assertEquals(42, again.getDataJSON().getInt("id"));
		assertEquals("administrator", again.getAdditionalProps().get("LOGIN_NAME"));
	}
}

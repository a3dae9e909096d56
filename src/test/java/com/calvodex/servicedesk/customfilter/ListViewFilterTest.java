package com.calvodex.servicedesk.customfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

/** J47: list views over /api/v3, who a shared view reaches, a system view's switch per portal, and the filter page. */
public class ListViewFilterTest
{
	static final HttpClient BROWSER = TestServer.client();

	/** The administrator signed in; users 9471 (named), 9472 (in group 9470), 9473 (requester holding role 9470), 9474 (a technician, none of these). */
	@BeforeAll
	public static void sharingTargets() throws Exception
	{
		TestServer.signIn(BROWSER, "administrator", "admin");
		for (long user = 9471; user <= 9474; user++)
		{
			TestRows.putTechnician(user, "lvuser" + user);
		}
		TestRows.put("PortalUsers", "USERID", 9473L, "HELPDESKID", 1L, "ISTECHNICIAN", false);
		TestRows.put("QueueDefinition", "QUEUEID", 9470L);
		TestRows.put("QueueTechnician", "QUEUEID", 9470L, "TECHNICIANID", 9472L);
		TestRows.put("AaaRole", "ROLE_ID", 9470L, "NAME", "LVRole");
		TestRows.put("AaaAuthorizedRole", "ACCOUNT_ID", 9473L, "ROLE_ID", 9470L);
		TestRows.put("ListViewFilter", "ID", 1L, "NAME", "All solutions", "DISPLAY_NAME", "All solutions", "MODULE", "solution", "SCOPE", 1, "CREATED_BY", 2L);
	}

	public static JSONObject call(String method, String path, String inputData, int expectedStatus) throws Exception
	{
		HttpResponse<String> response = TestServer.v3(BROWSER, method, path, inputData);
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/** Whether the module's rules show the shared view to the user, as in a call of the user's own. */
	public static boolean sharedWith(JSONArray sharedTo, long userId) throws Exception
	{
		APIContext.setAPIRequest(new APIRequest());
		return CustomFilterUtil.getInstance().getModuleInstance("solution").isViewSharedForUser("", sharedTo, userId);
	}

	@Test
	void viewSharedWithUserGroupAndRoleAndSystemViewSwitchedPerPortal() throws Exception
	{
		JSONObject view = call("POST", "list_view_filters", "{\"list_view_filter\":{\"display_name\":\"LV public ones\",\"module\":\"solution\",\"scope\":2,"
				+ "\"criteria\":[{\"field\":\"is_public\",\"condition\":\"is\",\"values\":[true]}],\"shared_to\":[{\"reference_type\":\"user\",\"reference_id\":\"9471\"},"
				+ "{\"reference_type\":\"support_group\",\"reference_id\":\"9470\"},{\"reference_type\":\"role\",\"reference_id\":\"9470\"}]}}", 201).getJSONObject("list_view_filter");
		assertEquals("LV public ones", view.getString("name"));
		assertEquals("1", view.getJSONObject("created_by").getString("id"));
		assertEquals("is_public", view.getJSONArray("criteria").getJSONObject(0).getString("field"));
		// No licence is installed, so the licence check refuses every change of a view.
		assertTrue(view.getBoolean("is_readonly"));

		JSONArray sharedTo = call("GET", "list_view_filters/" + view.getString("id"), null, 200).getJSONObject("list_view_filter").getJSONArray("shared_to");
		assertTrue(sharedWith(sharedTo, 9471));
		assertTrue(sharedWith(sharedTo, 9472));
		assertTrue(sharedWith(sharedTo, 9473));
		assertFalse(sharedWith(sharedTo, 9474));

		JSONObject disabled = call("PUT", "list_view_filters/1/disable?PORTALID=1", null, 200).getJSONObject("list_view_filter");
		assertTrue(disabled.getBoolean("inactive"));
		assertFalse(disabled.has("default_filter_status"));
		assertTrue(call("GET", "list_view_filters/1?PORTALID=1", null, 200).getJSONObject("list_view_filter").getBoolean("inactive"));
		JSONObject otherPortal = call("GET", "list_view_filters/1?PORTALID=2", null, 200).getJSONObject("list_view_filter");
		assertFalse(otherPortal.getBoolean("inactive"));
		assertFalse(otherPortal.has("updated_by"));

		HttpResponse<String> page = TestServer.get(BROWSER, "/servlet/ListViewFilterAction?module=solution");
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}
}

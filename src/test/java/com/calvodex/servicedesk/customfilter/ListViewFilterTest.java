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

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

/**
 * List views over /api/v3 ask the module's rules, whose licence check refuses them; behind it, who a
 * shared view reaches and a system view's switch per portal; and the filter page.
 */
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

	/** A call behind the licence check: made as the server makes its own, skipping authorization, as the administrator in the portal. */
	public static JSONObject behindCheck(EntityOperation operation, Long id, String convenience, String inputData, long portal, int expectedStatus) throws Exception
	{
		Entity entity = Entity.getByName("list_view_filter");
		APIRequest request = APIRequest.getInstance(new InputData(entity, inputData == null ? null : new JSONObject(inputData)), null, false, operation);
		request.entityId = id;
		request.convenienceOperationName = convenience;
		request.userId = 1L;
		request.requestPolicy.skipAuthorization = true;
		Long caller = MDHThreadLocal.getHelpdesk();
		MDHThreadLocal.setHelpdeskId(portal);
		entity.getHandlerInstance().handleAPICall(request);
		MDHThreadLocal.setHelpdeskId(caller);
		assertEquals(expectedStatus, request.er.getFinalHttpStatusCode(operation), request.er.getResultJSON(operation).toString());
		return request.er.getResultJSON(operation);
	}

	@Test
	void viewSharedWithUserGroupAndRoleAndSystemViewSwitchedPerPortal() throws Exception
	{
		JSONObject view = behindCheck(EntityOperation.ADD, null, null, "{\"list_view_filter\":{\"display_name\":\"LV public ones\",\"module\":\"solution\",\"scope\":2,"
				+ "\"criteria\":[{\"field\":\"is_public\",\"condition\":\"is\",\"values\":[true]}],\"shared_to\":[{\"reference_type\":\"user\",\"reference_id\":\"9471\"},"
				+ "{\"reference_type\":\"support_group\",\"reference_id\":\"9470\"},{\"reference_type\":\"role\",\"reference_id\":\"9470\"}]}}", 1, 201).getJSONObject("list_view_filter");
		assertEquals("LV public ones", view.getString("name"));
		assertEquals("1", view.getJSONObject("created_by").getString("id"));
		assertEquals("is_public", view.getJSONArray("criteria").getJSONObject(0).getString("field"));
		// No licence is installed, so the licence check refuses every change of a view.
		assertTrue(view.getBoolean("is_readonly"));

		Long viewId = Long.valueOf(view.getString("id"));
		JSONArray sharedTo = behindCheck(EntityOperation.GET, viewId, null, null, 1, 200).getJSONObject("list_view_filter").getJSONArray("shared_to");
		assertTrue(sharedWith(sharedTo, 9471));
		assertTrue(sharedWith(sharedTo, 9472));
		assertTrue(sharedWith(sharedTo, 9473));
		assertFalse(sharedWith(sharedTo, 9474));

		JSONObject disabled = behindCheck(EntityOperation.UPDATE, 1L, "disable", null, 1, 200).getJSONObject("list_view_filter");
		assertTrue(disabled.getBoolean("inactive"));
		assertFalse(disabled.has("default_filter_status"));
		assertTrue(behindCheck(EntityOperation.GET, 1L, null, null, 1, 200).getJSONObject("list_view_filter").getBoolean("inactive"));
		JSONObject otherPortal = behindCheck(EntityOperation.GET, 1L, null, null, 2, 200).getJSONObject("list_view_filter");
		assertFalse(otherPortal.getBoolean("inactive"));
		assertFalse(otherPortal.has("updated_by"));

		// Over /api/v3 the module's rules are asked, and the licence check refuses.
		HttpClient requester = TestServer.client();
		TestServer.signIn(requester, "lvuser9473", "admin");
		HttpResponse<String> update = TestServer.v3(requester, "PUT", "list_view_filters/" + viewId, "{\"list_view_filter\":{\"display_name\":\"Mine now\"}}");
		assertEquals(4002, new JSONObject(update.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		HttpResponse<String> list = TestServer.v3(requester, "GET", "list_view_filters", "{\"list_info\":{\"search_fields\":{\"module\":\"solution\"}}}");
		assertEquals(4002, new JSONObject(list.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals("LV public ones", behindCheck(EntityOperation.GET, viewId, null, null, 1, 200).getJSONObject("list_view_filter").getString("display_name"));

		HttpResponse<String> page = TestServer.get(BROWSER, "/servlet/ListViewFilterAction?module=solution");
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}
}

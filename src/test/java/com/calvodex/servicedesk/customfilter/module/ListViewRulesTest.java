package com.calvodex.servicedesk.customfilter.module;

import static com.calvodex.servicedesk.customfilter.ListViewFilterTest.behindCheck;
import static com.calvodex.servicedesk.customfilter.ListViewFilterTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.customfilter.ListViewFilterTest;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

/**
 * The rules behind the licence check of a module's list views (no licence is installed, so
 * isUserPermitted refuses before them): scope and sharing, system views, and the validator's.
 */
class ListViewRulesTest
{
	private static DefaultFilterImpl rules;

	@BeforeAll
	static void users() throws Exception
	{
		ListViewFilterTest.sharingTargets();
		rules = (DefaultFilterImpl) CustomFilterUtil.getInstance().getModuleInstance("solution");
	}

	private static boolean inScope(long userId, int scope, String... userRefs)
	{
		JSONArray sharedTo = new JSONArray();
		for (String ref : userRefs)
		{
			sharedTo.put(new JSONObject().put("reference_type", "user").put("reference_id", ref));
		}
		APIContext.setAPIRequest(new APIRequest());
		return rules.isFilterInUserScope(userId, new JSONObject().put("scope", scope).put("shared_to", sharedTo));
	}

	@Test
	void scopeAndPlaceholdersDecideWhoSeesAView()
	{
		assertTrue(inScope(9474, CustomFilterUtil.CLOSELY_SHARED, "$(all_tech)"));
		assertFalse(inScope(9473, CustomFilterUtil.CLOSELY_SHARED, "$(all_tech)"));
		assertFalse(inScope(9474, CustomFilterUtil.CLOSELY_SHARED, "$(nobody)"));
		assertTrue(inScope(9474, CustomFilterUtil.PUBLIC));
		assertFalse(inScope(9471, 0, "9471"));
	}

	@Test
	void systemViewsAreNobodysOwnAndSwitchedPerPortal()
	{
		JSONObject systemView = new JSONObject().put("created_by", new JSONObject().put("id", CustomFilterUtil.SYSTEM_USER)).put("updated_by", new JSONObject().put("id", 1L))
				.put("default_filter_status", new JSONArray().put(new JSONObject().put("helpdesk_id", 1L).put("inactive", true)));
		assertTrue(rules.isDefaultFilter(systemView));
		assertFalse(rules.isOwnFilter(1L, systemView));
		Long portal = MDHThreadLocal.getHelpdesk();
		MDHThreadLocal.setHelpdeskId(1L);
		assertFalse(rules.isActiveFilter(systemView));
		MDHThreadLocal.setHelpdeskId(2L);
		assertTrue(rules.isActiveFilter(systemView));
		MDHThreadLocal.setHelpdeskId(portal);

		JSONObject ownView = new JSONObject().put("created_by", new JSONObject().put("id", 1L)).put("inactive", true);
		assertFalse(rules.isDefaultFilter(ownView));
		assertTrue(rules.isOwnFilter(1L, ownView));
		assertFalse(rules.isActiveFilter(ownView));
	}

	@Test
	void systemViewKeepsOneSwitchPerPortalAndNoOtherEdits() throws Exception
	{
		behindCheck(EntityOperation.UPDATE, 1L, "disable", null, 1, 200);
		behindCheck(EntityOperation.UPDATE, 1L, "disable", null, 2, 200);
		JSONObject enabled = behindCheck(EntityOperation.UPDATE, 1L, "enable", null, 1, 200).getJSONObject("list_view_filter");
		assertFalse(enabled.getBoolean("inactive"));
		assertEquals("All solutions", behindCheck(EntityOperation.UPDATE, 1L, null, "{\"list_view_filter\":{\"display_name\":\"Renamed\"}}", 1, 200).getJSONObject("list_view_filter").getString("display_name"));
		Row stored = DataAccessUtil.getInstance().get("ListViewFilter", new Criteria(Column.getColumn("ListViewFilter", "ID"), 1L, QueryConstants.EQUAL)).getRow("ListViewFilter");
		JSONArray status = new JSONArray(stored.getString("DEFAULT_FILTER_STATUS"));
		assertEquals(2, status.length());
		for (int i = 0; i < status.length(); i++)
		{
			assertEquals(status.getJSONObject(i).getLong("helpdesk_id") == 2L, status.getJSONObject(i).getBoolean("inactive"));
		}
		assertEquals(false, stored.get("INACTIVE"));

		JSONObject refused = call("POST", "list_view_filters", "{\"list_view_filter\":{\"display_name\":\"LV nowhere\",\"module\":\"nomodule\"}}", 400);
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}
}

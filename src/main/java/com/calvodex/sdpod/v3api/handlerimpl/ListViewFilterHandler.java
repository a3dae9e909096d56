/*
 * Wraps the default entity handling of list views with per-module permission checks. handleAPICall
 * stamps the owner or editor onto the input, then the default flow runs. authorize asks the
 * module's rules about each stored view a call touches. For a list, getParentCriteria narrows the
 * query to the module's scoping criteria, and getBeans then drops views not permitted for
 * SHOW_ALL. Every list step finds its module through listModule, so a list without
 * search_fields.module reaches the rules with a null module. Enable and disable are turned into an
 * ordinary update.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

/**
 * List views (list_view_filter): a view added is its caller's (created_by), a change is stamped
 * with who made it and when (updated_by, updated_on), and PUT .../{id}/enable or .../{id}/disable
 * switches a view on or off; the validator keeps a system view's switch per portal. Each call asks
 * the rules of the view's module (CustomFilterUtil's module instance) and is refused with 4002
 * where they say no; a list names its module in list_info's search_fields.
 */
public class ListViewFilterHandler extends DefaultEntityHandler
{
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		JSONObject input = request.inputData.getInputJSON();
		if (request.operation == EntityOperation.ADD)
		{
			// Set before super.handleAPICall, so the default add writes the caller as owner
			// whatever the input held under created_by.
			input.put("created_by", String.valueOf(request.userId));
		}
		else if (request.operation == EntityOperation.UPDATE)
		{
			// updated_on is written as an object holding the current epoch milliseconds under
			// value. Any updated_by or updated_on the caller sent is replaced.
			input.put("updated_by", String.valueOf(request.userId)).put("updated_on", new JSONObject().put("value", System.currentTimeMillis()));
		}
		super.handleAPICall(request);
	}

	/**
	 * An add needs ADD_FILTER and the create operation of its scope; a read, a change (enable and
	 * disable too) and a delete need VIEW_FILTER, UPDATE_FILTER and DELETE_FILTER on the stored
	 * view; a list needs VIEW_FILTER without a view.
	 */
	@Override
	protected void authorize(APIRequest request) throws Exception
	{
		// The default checks always run first; only the view-level checks below are skipped when
		// the request policy skips authorization.
		super.authorize(request);
		if (request.requestPolicy.skipAuthorization)
		{
			return;
		}
		JSONObject input = request.inputData.getInputJSON();
		if (request.operation == EntityOperation.ADD)
		{
			String module = input.optString("module", null);
			// The numeric scope becomes an extra operation to check, and optInt gives 0 when scope
			// is absent. Where getCreateOperation returns null, only ADD_FILTER is checked.
			FilterOperation scopeOperation = CustomFilterUtil.getCreateOperation(input.optInt("scope"));
			permit(request, module, FilterOperation.ADD_FILTER, null);
			if (scopeOperation != null)
			{
				// Nothing is stored yet, so the raw input is passed to the rules in place of a
				// view.
				permit(request, module, scopeOperation, input);
			}
		}
		else if (request.operation == EntityOperation.GET_LIST)
		{
			permit(request, listModule(request), FilterOperation.VIEW_FILTER, null);
		}
		else
		{
			// Every operation other than GET and UPDATE, delete included, is checked as
			// DELETE_FILTER.
			FilterOperation operation = request.operation == EntityOperation.GET ? FilterOperation.VIEW_FILTER : request.operation == EntityOperation.UPDATE ? FilterOperation.UPDATE_FILTER : FilterOperation.DELETE_FILTER;
			// A bulk call with no id in the path names its views in the input's ids array. With
			// neither an id nor ids, the loop below checks nothing.
			JSONArray ids = request.entityId != null ? new JSONArray().put(request.entityId) : input.optJSONArray("ids");
			for (int i = 0; ids != null && i < ids.length(); i++)
			{
				EntityBeanObject view = getBean(request, ids.getLong(i));
				// An id with no stored view raises no refusal here.
				if (view != null)
				{
					permit(request, view.getString("module"), operation, view);
				}
			}
		}
	}

	private static void permit(APIRequest request, String module, FilterOperation operation, JSONObject view) throws SDPAPIException
	{
		// A refusal throws 4002, so the first view that is not permitted stops the whole call,
		// bulk ones included.
		if (!CustomFilterUtil.getInstance().getModuleInstance(module).isUserPermitted(request.userId, operation, view))
		{
			throw new SDPAPIException(4002);
		}
	}

	private static String listModule(APIRequest request)
	{
		ListInfo listInfo = request.inputData.getListInfo();
		// A null at any step (no list_info, no search_fields, no module) yields a null module.
		JSONObject search = listInfo == null ? null : listInfo.getListInfo().optJSONObject("search_fields");
		return search == null ? null : search.optString("module", null);
	}

	/** A list is of the views within the module's scoping criteria for the caller (unless the call skips authorization). */
	@Override
	protected Criteria getParentCriteria(APIRequest request) throws Exception
	{
		Criteria criteria = super.getParentCriteria(request);
		Criteria scoping = request.operation == EntityOperation.GET_LIST && !request.requestPolicy.skipAuthorization ? CustomFilterUtil.getInstance().getModuleInstance(listModule(request)).getScopingCriteria(request.userId) : null;
		// The two criteria are joined by AND. Where one side is null the other is used as it is,
		// so the result is null only when both are.
		return scoping == null ? criteria : criteria == null ? scoping : criteria.and(scoping);
	}

	/** The page keeps the views that SHOW_ALL permits the caller, as the module finalises them (unless the call skips authorization). */
	@Override
	public List<EntityBeanObject> getBeans(APIRequest request, ListInfo listInfo) throws Exception
	{
		if (request.requestPolicy.skipAuthorization)
		{
			// With authorization skipped, the default page comes back untouched, its row count
			// included.
			return super.getBeans(request, listInfo);
		}
		CustomFilterModuleInterface rules = CustomFilterUtil.getInstance().getModuleInstance(listModule(request));
		JSONArray views = new JSONArray();
		for (EntityBeanObject view : super.getBeans(request, listInfo))
		{
			// SHOW_ALL is asked per view after the database page is read, so a page can hold fewer
			// views than were requested.
			if (rules.isUserPermitted(request.userId, FilterOperation.SHOW_ALL, view))
			{
				views.put(view);
			}
		}
		List<EntityBeanObject> beans = new ArrayList<>();
		// The module's final list is what the caller gets. Each of its elements is cast back to
		// EntityBeanObject, so it must hold beans.
		rules.finaliseFiltersListForUser(views, request.userId).forEach(view -> beans.add((EntityBeanObject) view));
		// The row count is reset to the filtered size. For example, 20 views read with 3 refused
		// gives 17.
		listInfo.setRowCount(beans.size());
		return beans;
	}

	@Override
	protected void handleConvenienceOperation(APIRequest request) throws Exception
	{
		String operation = request.convenienceOperationName;
		// Only a PUT on a single view named enable or disable is accepted. Anything else, a bulk
		// call included, is refused with 4007.
		if (request.operation != EntityOperation.UPDATE || request.entityId == null || !("enable".equals(operation) || "disable".equals(operation)))
		{
			throw new SDPAPIException(4007);
		}
		// disable sets inactive to true and enable sets it to false, then the ordinary update path
		// writes the change.
		request.inputData.getInputJSON().put("inactive", "disable".equals(operation));
		update(request);
	}
}

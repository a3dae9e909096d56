/*
 * Gates list-view operations. Each check resolves the module to an Entity, gets or makes that
 * module's DefaultFilterImpl once in a shared map, and asks it whether the user may perform a
 * FilterOperation. The per-portal helpers read the portal from MDHThreadLocal, so they answer for
 * the portal of the current thread. SYSTEM_USER is read when the class is initialised, and a
 * failure there stops the class from loading, because the static initialiser throws.
 */
package com.calvodex.servicedesk.customfilter.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * List views (entity list_view_filter) of the modules: the rules of each module, who may add or
 * change a view, and the state of a system view in each portal. A view's scope is private (0),
 * PUBLIC, or CLOSELY_SHARED with the users, support groups and roles of its shared_to. System views
 * are those the system user made; each portal keeps its own enable/disable state of them in the
 * view's default_filter_status, an entry {helpdesk_id, inactive, updated_by, updated_on} per portal.
 */
public class CustomFilterUtil
{
	private static final Logger LOGGER = Logger.getLogger(CustomFilterUtil.class.getName());
	private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

	/**
	 * Scope numbers as getCreateOperation compares them; any other value, 0 included, counts as
	 * private.
	 */
	public static final int PUBLIC = 1;
	public static final int CLOSELY_SHARED = 2;
	/** The creator of the system views: the user of the login "system". */
	public static final Long SYSTEM_USER = getSystemUser();
	/** The placeholders a field that refers to the entity may take as a value, by the entity's name. */
	public static final Map<String, List<String>> PLACEHOLDERS = Map.of("user", List.of("all_tech"));

	/**
	 * One rule object per module name, kept for the life of the instance. computeIfAbsent on a
	 * ConcurrentHashMap builds each one at most once, even under concurrent requests.
	 */
	private final Map<String, CustomFilterModuleInterface> moduleInstances = new ConcurrentHashMap<>();

	public static CustomFilterUtil getInstance()
	{
		return INSTANCE;
	}

	private static Long getSystemUser()
	{
		try
		{
			return ServiceDeskUtil.getInstance().getSystemUser();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The system user could not be read", e);
		}
	}

	/** The rules of the module's list views; a name that is no entity is refused with 4001. */
	public CustomFilterModuleInterface getModuleInstance(String module) throws SDPAPIException
	{
		// A null name is refused like an unknown one, without a lookup.
		Entity entity = module == null ? null : Entity.getByName(module);
		if (entity == null)
		{
			throw new SDPAPIException(4001, "module");
		}
		// Only a name that resolves to an entity is cached.
		return moduleInstances.computeIfAbsent(module, name -> new DefaultFilterImpl(entity, name));
	}

	public boolean isAllowedToAddFilter(Long userId, String module)
	{
		return isPermitted(userId, module, FilterOperation.ADD_FILTER, null);
	}

	/** Whether the user may change the view, and make it a view of that scope. */
	public boolean isAllowedToUpdateFilter(Long userId, String module, JSONObject filterDetails, int scope)
	{
		FilterOperation scopeOperation = getCreateOperation(scope);
		// Both checks must pass, and the second is asked only if the first passes. For example,
		// scope 1 asks UPDATE_FILTER and then CREATE_PUBLIC_FILTER, while scope 0 asks
		// UPDATE_FILTER only.
		return isPermitted(userId, module, FilterOperation.UPDATE_FILTER, filterDetails) && (scopeOperation == null || isPermitted(userId, module, scopeOperation, filterDetails));
	}

	/** The operation that makes a view of the scope: CREATE_PUBLIC_FILTER, CREATE_CLOSELY_SHARED_FILTER, or null for a private view. */
	public static FilterOperation getCreateOperation(int scope)
	{
		return scope == PUBLIC ? FilterOperation.CREATE_PUBLIC_FILTER : scope == CLOSELY_SHARED ? FilterOperation.CREATE_CLOSELY_SHARED_FILTER : null;
	}

	private boolean isPermitted(Long userId, String module, FilterOperation operation, JSONObject filterDetails)
	{
		try
		{
			return getModuleInstance(module).isUserPermitted(userId, operation, filterDetails);
		}
		catch (SDPAPIException e)
		{
			// An unknown module is no error to the caller: it is logged at INFO and the answer is
			// no.
			LOGGER.log(Level.INFO, "No list views for module {0}", module);
			return false;
		}
	}

	/** Whether the module is a custom module, whose lists have custom views. */
	public boolean isCustomViewModule(String module)
	{
		// A module with no entity id, or with no module details, is not a custom view module.
		Long entityId = CustomModuleUtil.getEntityID(module);
		SDModuleDetail detail = entityId == null ? null : CustomModuleUtil.getModuleDetails(entityId);
		return detail != null && detail.isCustomModule();
	}

	/** The index of the request's portal's entry in a system view's default_filter_status, -1 where it has none. */
	public int getUpdateInfoIndexForPortal(JSONArray defaultFilterStatus)
	{
		// Where this is null, no entry matches and -1 is returned.
		Long portal = MDHThreadLocal.getHelpdesk();
		for (int i = 0; defaultFilterStatus != null && i < defaultFilterStatus.length(); i++)
		{
			// portal is unboxed to a long for the ==, so ids compare by value; an entry without
			// helpdesk_id reads as 0.
			if (portal != null && portal == defaultFilterStatus.getJSONObject(i).optLong("helpdesk_id"))
			{
				return i;
			}
		}
		return -1;
	}

	/** Whether a system view is enabled in the request's portal: it is, unless the portal disabled it. */
	public boolean isActiveDefaultFilterInPortal(JSONArray defaultFilterStatus)
	{
		int index = getUpdateInfoIndexForPortal(defaultFilterStatus);
		// No entry means enabled, and an entry disables only where inactive is true. For example,
		// [{helpdesk_id:7, inactive:true}] is inactive in portal 7 but active in portal 8.
		return index == -1 || !defaultFilterStatus.getJSONObject(index).optBoolean("inactive");
	}

	public String getI18NValueForPlaceHolders(String placeholder)
	{
		// The key is the fixed prefix plus the placeholder, so all_tech reads
		// sdp.customfilter.placeholder.all_tech.
		return SDPAPIUtil.getI18NString("sdp.customfilter.placeholder." + placeholder);
	}
}

/*
 * Supplies the base permission and filter behaviour for a custom-filter module bound to one API
 * entity. isUserPermitted is the central check: it validates the license for the entity, or for a
 * parent entity when the current API request's Referer points at a parent record. It then combines
 * helpers that read the filter JSON (created_by, updated_by, scope, shared_to, inactive,
 * is_advanced_search) with a role check built from the entity's get_list operation.
 * getNavigationInfo writes baseEntity as a side effect, so those calls share per-instance state.
 * The other interface methods return empty, null or unchanged values.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultFilterImpl implements CustomFilterModuleInterface {

    private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());

    protected Entity entity;
    protected String module;
    /**
     * Stays null when the reflective bridge lookup in the constructor fails; isViewSharedForUser
     * then throws, and isFilterInUserScope turns that into false.
     */
    protected DefaultAccessControlManager accessControlManager = null;
    /**
     * Set only by getNavigationInfo, which resets it to null on every call, and read by
     * isUserPermitted right after that call.
     */
    protected String baseEntity;

    public DefaultFilterImpl(Entity entity, String module){
        this.entity = entity;
        this.module = module;
        try {
            // The bridge is loaded by class name and any failure is swallowed, so construction
            // never fails because of it.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            accessControlManager = sdpBridge.getSDAccessControlManager();
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        String entityName = entity.getName();
        // Called for its side effect on baseEntity: when the Referer resolves to a parent record,
        // the license is checked for the parent entity name, for example project, instead of this
        // entity.
        if(getNavigationInfo() != null) {
            entityName = baseEntity;
        }
        if (!SDPAPIUtil.validateLicenseForEntity(entityName)) {
            return false;
        }
        boolean isAuthorized = false;
        switch (operation) {
            case SHOW_ALL:
                // A filter is listed only if it is active, owned by the user or visible through
                // its scope, and not an advanced search.
                isAuthorized = isActiveFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (isFilterInUserScope(userID, filterDetails))) && !isAdvancedSearch(filterDetails);
                break;
            case VIEW_FILTER:
                // A null filter means a list-level check, answered by the get_list role check
                // instead of by filter ownership.
                if (filterDetails != null) {
                    isAuthorized = (hasAllViewsAccess(userID, filterDetails) || isOwnFilter(userID, filterDetails) || isFilterInUserScope(userID, filterDetails)) && !isAdvancedSearch(filterDetails);
                } else {
                    isAuthorized = isAuthorizedForGetListOperation();
                }
                break;
            case CREATE_CLOSELY_SHARED_FILTER:
            case CREATE_PUBLIC_FILTER:
                // With this class's own helpers this is always true, because canCreatePublicFilter
                // returns true.
                isAuthorized = hasAllViewsAccess(userID, filterDetails) || canCreatePublicFilter(userID);
                break;
            case ADD_FILTER:
                isAuthorized = isAuthorizedForGetListOperation();
                break;
            case UPDATE_FILTER:
                // Only default filters get their own rule; any other filter falls through to the
                // DELETE_FILTER check, so it needs all-views access, ownership, or a public or
                // shared scope plus the right to create public filters.
                if (isDefaultFilter(filterDetails)) {
                    isAuthorized = canUpdateDefaultFilter(filterDetails, userID);
                    break;
                }
            case DELETE_FILTER:
                boolean isPublicOrShared = filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC || filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED;
                // Default filters are never deletable, whatever the user's other rights.
                isAuthorized = !isDefaultFilter(filterDetails) && (hasAllViewsAccess(userID, filterDetails) || isOwnFilter(userID, filterDetails) || (isPublicOrShared && canCreatePublicFilter(userID)));
                break;
        }
        return isAuthorized;
    }

    protected boolean isAdvancedSearch(JSONObject filterDetails) {
        return filterDetails.optBoolean("is_advanced_search");
    }


    protected boolean isActiveFilter(JSONObject filterDetails) {
        // Default filters take their active state from the per-portal default_filter_status array;
        // other filters are active unless inactive is true, so a missing key counts as active.
        if (isDefaultFilter(filterDetails)) {
            JSONArray defaultFilterStatus = filterDetails.optJSONArray("default_filter_status");
            return CustomFilterUtil.getInstance().isActiveDefaultFilterInPortal(defaultFilterStatus);
        }
        return !filterDetails.optBoolean("inactive");
    }


    /**
     * Always false here, so in every check that ORs it the other alternatives decide.
     */
    protected boolean hasAllViewsAccess(Long userID, JSONObject filterDetails) {
        return false;
    }

    protected boolean canCreateSharedFilter(Long userID) {
        return canCreatePublicFilter(userID);
    }

    protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
        return hasAllViewsAccess(userID, filterDetails) || canCreatePublicFilter(userID);
    }

    protected boolean isFilterInUserScope(Long userId, JSONObject filterDetails) {
        // Public scope is visible to everyone, closely shared scope depends on the access
        // manager's check of shared_to, and any other scope or any exception from that check gives
        // false.
        if (filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC) {
            return true;
        } else if (filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED) {
            try {
                return isViewSharedForUser(filterDetails.optString("internal_name"), filterDetails.optJSONArray("shared_to"), userId);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    protected boolean isDefaultFilter(JSONObject filterDetails) {
        // A filter is a default filter when its creator or its last updater id equals SYSTEM_USER;
        // a missing created_by or updated_by object gives null, which never matches.
        Long defaultVal = CustomFilterUtil.SYSTEM_USER;
        Long createdBy = filterDetails.optJSONObject("created_by") != null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
        Long updatedBy = filterDetails.optJSONObject("updated_by") != null ? filterDetails.optJSONObject("updated_by").optLong("id") : null;
        boolean isDef =  defaultVal.equals(createdBy) || defaultVal.equals(updatedBy);
        return isDef;
    }

    /**
     * Anyone can create a public filter.
     * @param userID User ID
     * @return true
     */
    protected boolean canCreatePublicFilter(Long userID) {
        return true;
    }

    /**
     * Builds a synthetic GET request with an empty body for the entity, or for the referenced
     * entity when the Referer supplies navigation, and asks that entity's handler whether the
     * current auth info passes the get_list operation's roles. Any exception, including a missing
     * get_list operation or a handler that is not a DefaultEntityHandler, is logged and yields
     * false.
     */
    private boolean isAuthorizedForGetListOperation() {
        boolean isAuthorized = false;
        try {
            NavigationInfo navigationInfo = getNavigationInfo();
            Entity entity = this.entity;
            if (navigationInfo != null && navigationInfo.getRefField() != null && navigationInfo.getRefField().getRefEntity() != null) {
                entity = navigationInfo.getRefField().getRefEntity();
            }
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            InputData inputData = new InputData(entity, new JSONObject());
            APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, false, EntityOperation.GET);

            AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, null, true);
            // The auth info, the fromListViewFilter transient value and fromClient are all set
            // before isAuthorized, which receives this same request.
            apiRequest.setTransientValue("fromListViewFilter", "true");
            apiRequest.authInfo = info;
            apiRequest.requestPolicy.fromClient = true;

            JSONArray roles = null;
            Operation listOper = SDPAPIUtil.getEntityOperation(entity, "get_list");
            if (listOper == null) {
                throw new SDPAPIException(4002);
            }
            roles = new JSONArray(listOper.getRoles());
            // An empty roles list is passed to the handler as null rather than as an empty array.
            if (roles.length() == 0) {
                roles = null;
            }
            isAuthorized = handler.isAuthorized(info, roles, null, apiRequest);
        }  catch (Exception e) {
            LOGGER.log(Level.INFO, "Unauthorized to do the filter operation", e.getMessage());
        }
        return isAuthorized;
    }

    protected boolean isOwnFilter(Long userId, JSONObject filterDetails){
        Long createdBy = filterDetails.optJSONObject("created_by") != null? filterDetails.optJSONObject("created_by").optLong("id"):null;
        // System-created filters are never owned, even when a user has updated them; otherwise the
        // user owns the filter if they created it or last updated it.
        if(CustomFilterUtil.SYSTEM_USER.equals(createdBy)) {
            return false;
        }
        Long updatedBy = filterDetails.optJSONObject("updated_by") != null? filterDetails.optJSONObject("updated_by").optLong("id"):null;
        boolean isOwn = userId.equals(updatedBy) || userId.equals(createdBy);
        return isOwn;
    }

    @Deprecated
    public JSONArray getDynamicFilters(Long userID, JSONArray filters) {
        return new JSONArray();
    }

    @Override
    public Object getDynamicFilterCriteria(JSONObject selectedCriteria, Long userID) {
        return null;
    }

    @Override
    public JSONArray getDynamicValues(Field field) {
        // Turns each placeholder into an option whose id wraps it in $( ), so none becomes id
        // $(none) with its localised text as name; returns null, not an empty array, when the
        // field has no placeholders.
        List<String> placeholders = getPlaceHolders(field);

        if (placeholders == null || placeholders.isEmpty()) {
            return null;
        }
        JSONArray returnArray = new JSONArray();
        for (String placeholder : placeholders) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", "$(" + placeholder + ")");
            jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeholder));
            returnArray.put(jsonObject);
        }
        return returnArray;
    }

    protected List<String> getPlaceHolders(Field field) {
        // A reference field whose target entity has an entry in PLACEHOLDERS uses that list;
        // otherwise a dynamic selectable field gets the single placeholder none, and any other
        // field gets null.
        if (field.getRefEntityName() != null && CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName())) {
            return CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName());
        } else if (field.isDynamicField() && field.isSelectable()) {
            return Arrays.asList("none");
        }
        return null;
    }


    /**
     * Rebuilds the parent navigation from the query string of the current API request's Referer,
     * and the first matching rule wins in the order projectid, /ui/changes, PROBLEMID, woID,
     * /ui/releases, ui/custom_module. For projectid=5&milestoneid=7 the path becomes
     * /projects/5/milestones/7, followed by a slash and this entity's plural name. No Referer, no
     * query or no matching rule leaves the path empty and returns null.
     */
    private NavigationInfo getNavigationInfo() {
        NavigationInfo navigationInfo = null;
        // Cleared first so that a baseEntity from an earlier call never survives a call that finds
        // no parent.
        baseEntity = null;
        try {
            String path = "";
            APIRequest apiReqFromCntxt = APIContext.getAPIRequest();
            if (apiReqFromCntxt != null && apiReqFromCntxt.getTransientValue("Referer") != null) {
                String referer = apiReqFromCntxt.getTransientValue("Referer").toString();
                if (referer.contains("?")) {
                    String refererParams = referer.substring(referer.indexOf("?") + 1);
                    if (refererParams.length() > 0) {
                        String[] params = refererParams.split("&");
                        Map<String, String> map = new HashMap<String, String>();
                        for (int i = 0; i < params.length; i++) {
                            // A parameter without = makes pair[1] throw; the catch below then
                            // returns null with baseEntity still null.
                            String[] pair = params[i].split("=");
                            String key = pair[0];
                            String value = pair[1];
                            map.put(key, value);
                        }
                        if (map.containsKey("projectid")) {
                            path = "/projects/" + map.get("projectid");
                            if (map.containsKey("milestoneid")) {
                                path += "/milestones/" + map.get("milestoneid");
                            }
                            baseEntity = "project";
                        } else if (referer.contains("/ui/changes")) {
                            path = "/changes/" + map.get("entity_id");
                            baseEntity = "change";
                        } else if (map.containsKey("PROBLEMID")) {
                            path = "/problems/" + map.get("PROBLEMID");
                            baseEntity = "problem";
                        } else if (map.containsKey("woID")) {
                            path = "/requests/" + map.get("woID");
                            baseEntity = "request";
                        } else if (referer.contains("/ui/releases")) {
                            path = "/releases/" + map.get("entity_id");
                            baseEntity = "release";
                        } else if (referer.contains("ui/custom_module")) {
                            // For custom modules the module parameter gives both the path segment
                            // and the base entity.
                            path = "/" + map.get("module") + "/" + map.get("entity_id");
                            baseEntity = map.get("module");
                        }
                    }
                }
            }
            if (!"".equals(path)) {
                navigationInfo = SDPAPIUtil.getNavigationInfo(path + "/" + entity.getPluralName());
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "unable to construct navigation info from referrer", e.getMessage());
        }
        return navigationInfo;
    }

    @Override
    public Criteria getScopingCriteria(Long userId) {
        return null;
    }

    @Override
    public boolean isViewSharedForUser(String criteria, JSONArray sharedTo, Long currentUserId) throws Exception {
        // Visibility of a closely shared filter is decided by the access control manager from the
        // shared_to array and the user id.
        return accessControlManager.hasAccess(sharedTo, currentUserId);
    }

    @Override
    public JSONObject getDynamicFilters() {
        return new JSONObject();
    }

    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) {

    }

    @Override
    public JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID) {
       // Does no per-user trimming: the same array instance is returned.
       return filters;
    }
}

/*
 * Decides whether a user satisfies at least one permission in a list, where each permission names
 * an entity type and a reference id or placeholder. hasAccess checks placeholders through
 * AccessControlPlaceholder and checks plain ids against the set from getAllowedIdsFromTransient,
 * which falls back to getAllowedIds. Verdicts and non-empty id sets are cached in the current
 * APIRequest's transient values, so repeated checks within one request skip the lookups.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * default access control manager that handles and gives response for entities such as user, role, support group
 */
public class DefaultAccessControlManager implements AccessControlManager {

    /**
     * Prefix of the id-set cache key, for example "allowedIdsFor_role".
     */
    protected static final String ALLOWED_IDS_FOR= "allowedIdsFor_";

    private static DefaultAccessControlManager defaultAccessControlManager = null;

    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static DefaultAccessControlManager getInstance() {
        if (defaultAccessControlManager == null) {
            defaultAccessControlManager = new DefaultAccessControlManager();
        }
        return defaultAccessControlManager;
    }

    @Override
    public boolean hasAccess(JSONArray permissions, Long userId) throws  Exception {
        APIRequest apiRequest= APIContext.getAPIRequest();
        Boolean isAuthorised = false;

        // An empty array grants nothing, and the first permission that passes returns true at
        // once.
        for (Object obj : permissions) {
            JSONObject permission = (JSONObject) obj;
            String entityName = permission.optString(AccessControlConstants.REFERENCE_TYPE);
            String refId = permission.optString(AccessControlConstants.REFERENCE_ID);
            // The cache key joins type and reference, for example "role_12"; a cached false skips
            // the lookup and moves on to the next permission.
            Boolean isVerifiedBefore = (Boolean) apiRequest.getTransientValue(entityName+"_"+refId);
                if(isVerifiedBefore!=null){
                    if(isVerifiedBefore){
                        return true;
                    }
                } else {
                    // A non-placeholder refId must parse as a Long, or NumberFormatException
                    // leaves hasAccess; an unknown placeholder name makes getHolder's valueOf
                    // throw IllegalArgumentException in the same way.
                    if (PlaceHolderUtil.isPlaceholder(refId)) {
                        AccessControlPlaceholder holder = AccessControlPlaceholder.getHolder(PlaceHolderUtil.getPlaceholderVariable(refId));
                        if (holder != null && holder.execute(userId)) {
                            isAuthorised = true;
                        }
                    } else {
                        //getting allowed entity ids as a set
                        if (getAllowedIdsFromTransient(apiRequest,entityName, userId).contains(Long.parseLong(refId))) {
                            isAuthorised = true;
                        }
                    }
                    //Caching the result of isAuthorised for every entity specific reference id
                    apiRequest.setTransientValue(entityName+"_"+refId, isAuthorised);
                    if (isAuthorised) {
                        return true;
                    }
                }
        }
        return false;
    }

    @Override
    public Set<Long> getAllowedIds(String entityName, Long userId) {
        HashSet allowedIds = new HashSet();
        try {
            // user yields only the caller's own id, support_group yields their groups, and role
            // yields the keys of their role map; any other name, such as org_role or user_group,
            // gives an empty set.
            switch (entityName) {
                case AccessControlConstants.USER:
                    allowedIds = new HashSet<>(Collections.singleton(userId));
                    break;
                case AccessControlConstants.SUPPORT_GROUP:
                    allowedIds = new HashSet<>(ServiceDeskUtil.getInstance().getGroupsForTechnician(userId));
                    break;
                case AccessControlConstants.ROLE:
                    allowedIds = new HashSet<>(ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId).keySet());
                    break;
                default:
                    break;
            }
            return allowedIds;
        } catch (Exception e) {
            // A lookup failure gives an empty set, so the check denies access rather than
            // throwing.
            return Collections.emptySet();
        }
    }

    @Override
    public Set<Long> getAllowedIdsFromTransient(APIRequest apiRequest, String entityName, Long userId) {
        try{
            Set<Long> transientVal = (Set<Long>) apiRequest.getTransientValue(ALLOWED_IDS_FOR+entityName);
            if(transientVal!=null){
                return transientVal;
            }
            else{
                Set<Long> result= getAllowedIds(entityName, userId);
                // Empty sets are not cached, so they are looked up again on every call.
                if(!result.isEmpty()) {
                    apiRequest.setTransientValue(ALLOWED_IDS_FOR + entityName, result);
                }
                return result;
            }
        } catch (Exception e) {
            // If reading the cache fails, for example on a null request or a cached value that is
            // not a Set, the ids are computed directly and are not cached.
            return getAllowedIds(entityName, userId);
        }

    }
}

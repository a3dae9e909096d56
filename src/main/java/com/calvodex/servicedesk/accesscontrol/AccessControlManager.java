package com.calvodex.servicedesk.accesscontrol;

import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Set;

import org.json.JSONArray;

/**
 * Implementations decide access from permission entries holding reference_type and reference_id.
 * DefaultAccessControlManager grants access as soon as any one entry matches.
 */
public interface AccessControlManager {

    /**
     * Check whether the user has access to the requested resource
     * both specified by the permissions
     * @param permissions   list of permissions
     * @param userId        who is the user who needs to be checked
     * @return  true/false depending on access to resource
     * @throws Exception
     */
    boolean hasAccess(JSONArray permissions, Long userId) throws Exception;

    /**
     * get the allowed entity ids (for eg. user ids, group ids) specific to the user and the entity
     * @param entityName
     * @param userId
     * @return the allowed ids for the user
     */
    Set<Long> getAllowedIds(String entityName, Long userId);

    /**
     * get the allowed entity ids (for eg. user ids, group ids) specific to the user and the entity from transient
     * @param entityName
     * @param userId
     * @return the allowed ids for the user
     */
    Set<Long> getAllowedIdsFromTransient(APIRequest apiRequest, String entityName, Long userId);
}

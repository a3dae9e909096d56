/*
 * Declares what each module must provide to the custom filter feature: a permission check per
 * FilterOperation on a filter's JSON, dynamic filter definitions and their criteria, placeholder
 * values for a field, scoping criteria, a share check, validation of field changes, and final
 * trimming of a user's filter list. DefaultFilterImpl implements every method with permissive or
 * empty defaults.
 */
package com.calvodex.servicedesk.customfilter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CustomFilterModuleInterface {

    boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterJson);
    JSONObject getDynamicFilters();
    Object getDynamicFilterCriteria(JSONObject selectedCriteria, Long userID);
    JSONArray getDynamicValues(Field field);
    Criteria getScopingCriteria(Long userId);
    boolean isViewSharedForUser(String criteria, JSONArray sharedTo,  Long currentUserId) throws Exception;
    void validate(Map<String, FieldDiff> diffMap, EntityBeanObject entityBeanObject, APIRequest apiRequest);
    JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID);
}

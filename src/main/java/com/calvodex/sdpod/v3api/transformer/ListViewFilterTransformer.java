/*
 * Prepares saved list-view filters for API output. It marks whether the requesting user may edit
 * the filter. For external requests, the update details of system-created filters are replaced
 * with the per-portal status entry, and the status array is then removed. After the default
 * transformation, GET requests on task filters turn associated_entity criterion values into
 * id/name objects with localized names. Referenced entity ids get an "_NA" suffix, and an empty
 * range_criteria becomes an empty array.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterTransformer extends DefaultEntityTransformer {

    protected static final Logger LOGGER = Logger.getLogger(ListViewFilterTransformer.class.getName());

    public ListViewFilterTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // All work, including the default transformation, happens only when a request is in
        // context; with none, the JSON is left as is.
        if (apiRequest != null) {
	        // module is read before super runs and is reused by the task criteria step below;
	        // getString throws if it is absent.
	        String module = entityJSON.getString("module");
	        // is_readonly is the negation of the update permission, computed from the user,
	        // module, filter and its scope (0 when scope is missing).
	        entityJSON.put("is_readonly", !CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module, entityJSON, entityJSON.optInt("scope")));
	
	
	        if (!apiRequest.isInternalReq) {
	            JSONObject jsonObject = entityJSON.optJSONObject("created_by");
	            // Only filters created by the system user use per-portal status; optLong gives 0
	            // when the id is absent.
	            if (jsonObject != null && jsonObject.optLong("id") == CustomFilterUtil.SYSTEM_USER) {
	                JSONArray defaultFilterStatus = entityJSON.optJSONArray("default_filter_status");
	                int index = CustomFilterUtil.getInstance().getUpdateInfoIndexForPortal(defaultFilterStatus);
	                // An index of -1 means no status entry for this portal, so the update details
	                // are removed and the filter is reported active.
	                if (index == -1) {
	                    entityJSON.remove("updated_on");
	                    entityJSON.remove("updated_by");
	                    entityJSON.put("inactive", false);
	                } else {
	                    JSONObject filterStatusJSON = defaultFilterStatus.getJSONObject(index);
	                    Field updated_on = entity.getFieldByName("updated_on");
	                    Field updated_by = entity.getFieldByName("updated_by");
	
	                    long updatedOn = filterStatusJSON.getLong("updated_on");
	                    long updatedBy = filterStatusJSON.getLong("updated_by");
	
	                    entityJSON.put("inactive", filterStatusJSON.getBoolean("inactive"));
	                    // The raw long values from the status entry go through the entity's own
	                    // updated_on and updated_by field transforms, so they match normally
	                    // transformed values.
	                    entityJSON.put("updated_on", this.getTransformedValue(updated_on, updatedOn, listInfo));
	                    entityJSON.put("updated_by", this.getTransformedValue(updated_by, updatedBy, listInfo));
	                }
	            }
	            // The status array is removed for every external request, whether or not the
	            // filter was system-created.
	            entityJSON.remove("default_filter_status");
	        }
	
	        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	
	        // For GET requests on task filters, e.g. an associated_entity value 1 becomes {id:1,
	        // name: the i18n string for "sdp.report.task.module.1"}.
	        if("task".equals(module) && EntityOperation.GET.equals(apiRequest.operation)){
	            for (Object crit:entityJSON.getJSONArray("criteria")) {
	                JSONObject criteria = (JSONObject)crit;
	                if("associated_entity".equals(criteria.getString("field")) && criteria.opt("values") != null){
	                    JSONArray values = criteria.getJSONArray("values");
	                    JSONArray transformedValues = new JSONArray();
	                    for (Object mod:values) {
	                        transformedValues.put(new JSONObject().put("id", mod).put("name", SDPAPIUtil.getI18NString("sdp.report.task.module." + mod)));
	                    }
	                    criteria.put("values", transformedValues);
	                }
	            }
	        }
		}
    }

    @Override
    protected Object transformReferEntityId(Long referEntityId) {
        // Referenced entity ids are rendered as strings with an "_NA" suffix, e.g. 42 becomes
        // "42_NA".
        return referEntityId+"_NA";
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // Internal requests receive I18N_STRING values unchanged; a null or empty range_criteria
        // is returned as an empty array instead of going through the criteria transform.
        if(FieldType.I18N_STRING.equals(field.getFieldType()) && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isInternalReq) {
            return value;
        } else if(FieldType.CRITERIA.equals(field.getFieldType()) && "range_criteria".equals(field.getName()) && (value == null || "".equals(value))) {
            return new JSONArray();
        } else {
            return super.getTransformedValue(field, value, listInfo);
        }
    }
}

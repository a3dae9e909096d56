/*
 * Keeps a custom field's options and its default option consistent. For bulk add, update and
 * delete, it loads the parent field bean by the navigation parent id, and on add it also stores an
 * option index on the request. After each option write on a pick-list or radio field, it sets the
 * field default to this option when the option's default flag is true. It clears the field default
 * when the flag is cleared or the option is marked as deleted while it is the current default.
 * Both after-handlers end by passing the event to the category's AdditionalFieldAgent, with false
 * for a single option and true for the bulk completion.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener implements EntityListener{

    @ListenerEvents({
            @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL)
    })
    public void bulkInitiationEvent(EntityEvent event) throws Exception {

        APIRequest apiRequest = event.request;
        Long fieldId = apiRequest.navigationInfo.getParentId();

        if (apiRequest.operation == EntityOperation.ADD) {

            String identifierFieldTable = apiRequest.entity.getIdentifierField().getTableName();
            // The stored option_index is the value returned for this table and field, less one.
            apiRequest.setTransientValue("option_index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable, fieldId) - 1);
        }
        AdditionalFieldUtil.getUdfFieldBean(apiRequest, fieldId);

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        // The parent field bean comes from the request's auth info and supplies both the field
        // type and the current default.
        EntityBeanObject fieldObj = (EntityBeanObject) apiRequest.authInfo.parentInfo.getParentBean();
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));

        if (fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {
            EntityBeanObject bean = (EntityBeanObject) event.new_beanobj;
            // The default handling applies only when the bean has a non-null "default". A true
            // flag makes this option's id the field's default_value through the udf_field update
            // API.
            if ((EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) && !bean.isNull("default")) {
                if (bean.getBoolean("default")) {
                    JSONObject inputData = new JSONObject();
                    inputData.put("default_value", bean.getId());
                    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, inputData, apiRequest.userId, true, true, false, false, null, false, false);
                } else {
                    // Clearing the flag resets the field's default only when this option is the
                    // current default. Here default_value may be a bean object or a plain id.
                    if (!fieldObj.isNull("default_value")) {
                        if (getDefaultOptionId(fieldObj).equals(bean.getId())) {
                            SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, false);
                        }
                    }
                }
            }else if(EventType.MARKED_AS_DELETED == event.getType() && !fieldObj.isNull("default_value")){
                if (getDefaultOptionId(fieldObj).equals(bean.getId())) {
                    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, false);
                }
            }
        }

        // The agent is chosen by the name of the parent field's category, and false is passed to
        // it for this per-option call.
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(((EntityBeanObject) apiRequest.authInfo.parentInfo.getParentBean()).getEntityBeanObject("category").getString("name"));

        udfAgent.optionsPostDBOperations(event, false);

    }

    /** The id of the field's default option; default_value is a bean object or a plain id. */
    private static Long getDefaultOptionId(EntityBeanObject fieldObj) {
        // For example, a default_value of {"id": 5, ...} returns 5, and a plain 5 also returns 5.
        if (fieldObj.get("default_value") instanceof JSONObject) {
            return fieldObj.getEntityBeanObject("default_value").getId();
        }
        return fieldObj.getLong("default_value");
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    @ListenerEvents({
            @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL)
    })
    public void bulkCompletionEvent(EntityEvent event) throws Exception {

        // The inherited bulk completion runs before this listener's own steps.
        EntityListener.super.bulkCompletionEvent(event);

        APIRequest apiRequest = event.request;

        EntityBeanObject parentBean = (EntityBeanObject) apiRequest.navigationInfo.getParentBean();
        // The check runs only after a successful bulk delete. When no options remain for the
        // field, its status is updated with true.
        if (apiRequest.operation.equals(EntityOperation.DELETE) && SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            String tableName = apiRequest.entity.getIdentifierField().getTableName();
            long fieldId = apiRequest.navigationInfo.getParentId();
            long count = AdditionalFieldUtil.getOptionsCountForAField(tableName, fieldId);

            if (count == 0) {
                AdditionalFieldUtil.updateFieldStatus(fieldId, true, parentBean);
            }
        }

        // This step runs for both add and delete completions, whether or not the call succeeded,
        // and true is passed to the agent for this bulk call.
        String category = parentBean.getEntityBeanObject("category").getString("name");

        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);

        udfAgent.optionsPostDBOperations(event, true);

    }
}

/*
 * Adapts the generic import agent to import the options of one user-defined field, whose id
 * arrives as the parent entity id. Each call loads that field's definition, and its
 * "options_additional_attribute_config" object drives the extra work. Its keys become extra
 * columns in the field list, and their cells are read into an "additional_attributes" object for
 * each row. Access to the wizard depends on the field's type and status, the licenses for its
 * category and the user's roles. Request paths for convenience operations are built under the
 * parent field's own path.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFOptionImportAgent extends DefaultImportAgent {

	public UDFOptionImportAgent(String module) {
		super(module);
	}

	protected Logger logger = Logger.getLogger(UDFOptionImportAgent.class.getName());

	/**
	 * Looks first for a bean cached in the thread-local API context under "udf_field_<id>", for
	 * example "udf_field_42". On a miss it loads a temporary object of the named entity. A null or
	 * empty load raises error 4001, but the catch only logs it, so callers get back whatever was
	 * loaded, possibly null or empty, instead of an exception.
	 */
	private EntityBeanObject getUdfField(String entityName, long udfId) {

		EntityBeanObject udfField = null;
		try {
			udfField = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + udfId);
			if (udfField == null) {
				udfField = EntityBeanUtil.getTempObject(Entity.getByName(entityName), udfId);
				if (udfField == null || udfField.isEmpty()) {
					throw new SDPAPIException(4001);
				}
			}
		} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception",e);
		}
		return udfField;
	}
	
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception
	{
		// The generic row data is built first; this method only checks it and adds to it.
		JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
		EntityBeanObject udfField = getUdfField(parentEntityName,parentEntityId);
		
		Entity parentEntity = Entity.getByName(parentEntityName);
		// A row that resolved to an existing option id is passed, with the "options" field of
		// udf_field, to the parent handler's validateRelationship before anything else is added.
		if(!input_data.isNull("id"))
		{
			((AbstractEntityHandler) parentEntity.getHandlerInstance()).validateRelationship(parentEntity, parentEntityId,EntityFields.getFieldByName(Entity.getByName("udf_field"),"options"),  new Long[] {input_data.getLong("id")}, null);
		}
        JSONObject additional_attribute = udfField.optJSONObject("options_additional_attribute_config");
        // Without configured attributes, the row is imported with the generic data alone.
        if( additional_attribute == null || additional_attribute.isEmpty()) {
            return input_data;
        }
        JSONObject additional_attributes = new JSONObject();
        // Only configured keys that the user also mapped to a column are copied; unmapped keys are
        // left out entirely. With config keys "colour" and "code" and a mapping of only "colour"
        // to "Colour", a row gives {"colour":"Red"}. An empty cell gives {"colour":null}, so the
        // key is still sent.
        for(String keyStr : additional_attribute.keySet()) {
            if(mappings.containsKey(keyStr)) {
                String importedFieldName = mappings.getProperty(keyStr);
                String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                if(cellValue == null) {
                    additional_attributes.put(keyStr,JSONObject.NULL);
                    continue;
                }
                additional_attributes.put(keyStr, cellValue);
            }
        }
		input_data.put("additional_attributes", additional_attributes);
		return input_data;
	}
	
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId)
	{
		JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
		// The option name is made mandatory; getJSONObject throws if the generic field list has no
		// "name" entry.
		JSONObject name	= fields.getJSONObject("name");
		name.put("mandatory", true);
		EntityBeanObject udfField = getUdfField(parentEntity,parentEntityId);

        JSONObject additionalAttributes = udfField.optJSONObject("options_additional_attribute_config");
        if(additionalAttributes==null || additionalAttributes.isEmpty()){
            return fields;
        }
        // Each configured attribute becomes a field keyed and displayed by its own key. Its type
        // is copied with getString, which throws if "type" is missing. "mandatory" defaults to
        // false through optBoolean.
        for(String key : additionalAttributes.keySet()) {
            JSONObject fieldConfig = new JSONObject();
            fieldConfig.put("display_name",key);
            fieldConfig.put("type",additionalAttributes.getJSONObject(key).getString("type"));
            fieldConfig.put("mandatory",additionalAttributes.getJSONObject(key).optBoolean("mandatory"));
            fields.put(key,fieldConfig);
        }
        // The combined "additional_attributes" field is dropped only when its parts were listed
        // separately above.
        fields.remove("additional_attributes");
		return fields;
	}

	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception
	{
		EntityBeanObject udfField = getUdfField(parentEntity,parentEntityId);
        String udfModule = udfField.optJSONObject("category").optString("name");
		// A field type outside SELECTABLE_FIELD_TYPES, or a status whose internal name is
		// "retired", blocks the wizard before any license or role check runs.
		if(!AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.contains(udfField.optString("field_type")) || udfField.getEntityBeanObject("status").getString("internal_name").equals("retired")){
			return false;
		}
		// Every license listed for the field's category must be enabled; a null list skips this
		// check.
		String[] licensesToCheck = ImportUtil.getLicensesToCheck(udfModule);
		if(licensesToCheck != null) {
			for(int i = 0; i < licensesToCheck.length ; i++) {
				if(!ServiceDeskUtil.getInstance().isModuleEnabled(licensesToCheck[i])) {
					return false;
				}
			}
		}
		return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
	}
	/**
	 * Returns true only when the category's "roles" config is an array and the user holds at least
	 * one listed role. Any exception, such as a missing category, is logged and yields false.
	 */
	public Boolean isAuthorizedToViewImportWizard(String parentEntity,Long parentEntityId) {
        boolean isAuthenticated = false;
		try {
            EntityBeanObject udfField = getUdfField(parentEntity,parentEntityId);
            String category = udfField.getJSONObject("category").getString("name");
            JSONArray definedRoles = (JSONArray)AdditionalFieldUtil.getConfig(category, "roles");
            if(definedRoles != null) { // only allow if roles have been configured
                for (int i = 0; i < definedRoles.length(); i++) {
                    String role = definedRoles.getString(i);
                    if (ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
                        isAuthenticated = true;
                        break;// no need to check for other roles
                    }
                }
            }
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occurred in import auth check",e);
			return false;
		}
		return isAuthenticated;
	}

	public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName){
        // A null parent falls back to the generic path; otherwise, for parent id 42, upload gives
        // "<plural>/42/options/upload?for=import" and any other operation gives
        // "<plural>/42/options/<operation>".
        if(parentEntity == null){ // udf context is not set
            return super.getReqPathForConvenienceOperation(entity, parentEntity, parentEntityId, convenienceOperationName);
        }
        if("upload".equals(convenienceOperationName)){
            return Entity.getByName(parentEntity).getPluralName()+"/"+parentEntityId+"/"+"options/"+"upload?for=import";
        }else {
            return Entity.getByName(parentEntity).getPluralName()+"/"+parentEntityId+"/"+"options/"+convenienceOperationName;
        }

    }
}

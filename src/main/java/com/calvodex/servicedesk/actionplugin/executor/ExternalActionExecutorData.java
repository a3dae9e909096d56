/*
 * Extends the executor inputs with public fields that describe one external action, such as its
 * IDs, names, login details and stages. The copy constructor fills these fields from fixed keys of
 * the additional-property map. getExecutorDataFromJSON rebuilds an instance from JSON by matching
 * keys to field names through reflection, then merges an additionalProps object into the map. For
 * class-type actions it writes selected fields back into the map under the keys the copy
 * constructor reads.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalActionExecutorData extends ExecutorData {
    public Long externalActionID;
    public Long menuID;
    public Long customFunctionID;
    public Long webhookID;
    public String actionName;
    public String scriptName;
    public String executorClass;
    public String module;
    public String completeJSONFilePath;
    public String menuName;
    public String handShakeKey;
    public String entityOperationType;
    public String externalActionEntityName;
    public String loginID;
    public String loginName;
    public String loggedInUserName;
    public String loggedInUserType;
    public Integer currentStage;
    public Integer approvedStage;
    public JSONObject entityJSON;
    /**
     * Stays false unless the copy constructor finds the USE_SCRIPT_TIMEOUT key, or the JSON
     * supplies a non-null value for this field.
     */
    public Boolean useScriptTimeout = false;
    public String externalActionType;

    // Operation to be returned back to class based execution of action dispatcher
    public JSONObject returnOperationToActionDispatcherClassJSON = new JSONObject();

    public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON, JSONObject htmlDataJson) {
        // A null map is replaced with an empty one, so later getAdditionalProps().put calls always
        // have a map to write to.
        super(additionalProps != null ? additionalProps : new HashMap(), dataJSON, diffJSON, oldJSON, htmlDataJson);

    }

    public ExternalActionExecutorData(ExecutorData executorData) {
        super(executorData.getAdditionalProps() != null ? executorData.getAdditionalProps() : new HashMap(), executorData.getDataJSON(), executorData.getDiffJSON(), executorData.getOldJSON(), executorData.getHtmlDataJson());
        HashMap additionalProps = getAdditionalProps();
        // Each value is cast to the field's type, so a map entry of another type fails with
        // ClassCastException; an absent key leaves the field null.
        this.actionName = (String) additionalProps.get("actionName");
        this.scriptName = (String) additionalProps.get("scriptName");
        this.module = (String) additionalProps.get("EXECUTOR_MODULE");
        this.customFunctionID = (Long) additionalProps.get("custom_function_id");
        this.webhookID = (Long) additionalProps.get("webhook_id");
        if (additionalProps.containsKey("USE_SCRIPT_TIMEOUT")) {
            this.useScriptTimeout = (Boolean) additionalProps.get("USE_SCRIPT_TIMEOUT");
        }
        this.completeJSONFilePath = (String) additionalProps.get("COMPLETE_JSON_FILE_PATH");
        this.loginName = (String) additionalProps.get("LOGIN_NAME");
        this.loggedInUserName = (String) additionalProps.get("LOGGEDIN_USER_NAME");
        this.menuName = (String) additionalProps.get("MENUNAME");
        this.entityJSON = (JSONObject) additionalProps.get("ENTITY_JSON");
        if (additionalProps.containsKey("MENUID")) {
            // Going through toString accepts either numeric or string form, e.g. Integer 7 or "7"
            // both become Long 7; non-numeric text throws NumberFormatException.
            this.menuID = new Long(additionalProps.get("MENUID").toString());
        }

        this.handShakeKey = (String) additionalProps.get("HANDSHAKE_KEY");
    }

    public static ExternalActionExecutorData getExecutorDataFromJSON(JSONObject executorDataJSON) throws Exception {
        JSONObject entityJSONObject = executorDataJSON.optJSONObject("dataJSON");
        JSONObject diffJSONObject = executorDataJSON.optJSONObject("diffJSON");
        JSONObject oldEntityJSONObject = executorDataJSON.optJSONObject("oldJSON");
        JSONObject htmlDataJSONObject = executorDataJSON.optJSONObject("htmlDataJson");
        ExternalActionExecutorData executorDataTempObj = new ExternalActionExecutorData(new HashMap(), entityJSONObject, diffJSONObject, oldEntityJSONObject, htmlDataJSONObject);

        // getDeclaredFields covers only fields declared in this class, so the inherited dataJSON,
        // diffJSON and other JSON come from the constructor above; JSON null values are skipped,
        // leaving the field defaults in place.
        for (Field field : ExternalActionExecutorData.class.getDeclaredFields()) {
            if (executorDataJSON.has(field.getName()) && !Modifier.isFinal(field.getModifiers())) {
                Object value = executorDataJSON.get(field.getName());
                if (value != null && !value.equals(JSONObject.NULL)) {
                    Class fieldClass = field.getType();
                    if (fieldClass.equals(JSONArray.class)) {
                        field.set(executorDataTempObj, new JSONArray(executorDataJSON.get(field.getName())));
                    } else if (fieldClass.equals(JSONObject.class)) {
                        // Parsing the string form gives the field its own new JSONObject rather
                        // than the instance held in the input.
                        field.set(executorDataTempObj, new JSONObject(executorDataJSON.get(field.getName()).toString()));
                    } else if (fieldClass.equals(Long.class)) {
                        // JSON numbers may arrive as Integer, e.g. {"menuID": 12} yields Integer
                        // 12, which is converted through "12" to Long 12.
                        field.set(executorDataTempObj, new Long(executorDataJSON.get(field.getName()).toString()));
                    } else {
                        // Other fields receive the raw value, so a JSON value whose type differs
                        // from the field's type makes Field.set throw IllegalArgumentException.
                        field.set(executorDataTempObj, executorDataJSON.get(field.getName()));
                    }
                }
            }
        }
        // Entries are copied as their stored JSON values, without type conversion.
        JSONObject additionalPropsObj = executorDataJSON.optJSONObject("additionalProps", new JSONObject());
        if (additionalPropsObj != null && !additionalPropsObj.isEmpty()) {
            HashMap additionalProps = executorDataTempObj.getAdditionalProps();
            Iterator<String> iter1 = additionalPropsObj.keys();
            while (iter1.hasNext()) {
                String key = iter1.next();
                additionalProps.put(key, additionalPropsObj.opt(key));
            }
        }

        // Runs after the merge, so these field values replace any same-keyed entries from
        // additionalProps; the keys match those the copy constructor reads, plus EXECUTORTYPE set
        // to CLASS.
        if (executorDataTempObj.externalActionType != null && executorDataTempObj.externalActionType.equalsIgnoreCase("EXECUTE_CLASS")) {
            HashMap additionalProps = executorDataTempObj.getAdditionalProps();
            if (executorDataTempObj.actionName != null) {
                additionalProps.put("actionName", executorDataTempObj.actionName);
            }
            if (executorDataTempObj.loginName != null) {
                additionalProps.put("LOGIN_NAME", executorDataTempObj.loginName);
            }
            if (executorDataTempObj.loggedInUserName != null) {
                additionalProps.put("LOGGEDIN_USER_NAME", executorDataTempObj.loggedInUserName);
            }
            if (executorDataTempObj.module != null) {
                additionalProps.put("EXECUTOR_MODULE", executorDataTempObj.module);
            }
            additionalProps.put("EXECUTORTYPE", "CLASS");
        }
        return executorDataTempObj;
    }

    public JSONObject toJSONObject() {
        // Serialization is delegated to JSONUtil, and toString returns the text of that result.
        return JSONUtil.getInstance().toJSONObject(this);
    }

    @Override
    public String toString() {
        return this.toJSONObject().toString();
    }
}

/*
 * Declares the contract a module must meet to manage its additional fields: locating and shaping
 * UDF storage, validating names, options and attributes, enforcing limits, and handling history
 * and deletion. The field's EntityBeanObject is passed into most methods. Some methods, such as
 * updateFieldsCount and getMaxFieldCount, also take a category configuration bean of the kind
 * getCategoryConfigBean returns. Default methods supply empty hooks and fixed answers, so an
 * implementation overrides only what its module needs.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Criteria;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AdditionalFieldAgent {

    /**
     * @param eob EntityBeanObject of additional field
     * @return UDF table of the respective additional field module
     * @throws Exception
     */
    String getUDFTable(EntityBeanObject eob) throws Exception;

    /**
     * @param eob        EntityBeanObject of additional field
     * @param columnName UDF column name
     * @return Appropriate column type for UDF column
     * @throws Exception
     */
    String getColumnDataType(EntityBeanObject eob, CustomModuleConstants.CustomFieldType selectedFieldType, Boolean isMultiSelect, String columnName) throws Exception;

    String changeUDFTableForColumnCreation(String udfTableName, EntityBeanObject eob) throws Exception;

    /**
     * To validate the display name and sets right display name in eob
     * @param eob EntityBeanObject of additional field
     * @throws Exception
     */
    void validateDisplayName(EntityBeanObject eob) throws Exception;

    /**
     * Takes the chosen field type, so each type can have its own cap on options;
     * getMaxOptionsAllowedToSelect gives the matching cap on selected options.
     */
    int getMaxOptionsAllowedLimit(CustomModuleConstants.CustomFieldType selectedFieldType);

    int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType selectedFiledType);

    void validateAdditionalAttributes(JSONObject additionalAttToValidate, JSONObject additionalFieldJSON) throws Exception;

    boolean shouldDisplayNameBeUnique(EntityBeanObject additionalFieldEO) throws Exception;

    int getFKConstraint(String udfFKColumn, EntityBeanObject additionalFieldEO) throws Exception;

    boolean isReportEntryNeededForReferEntityField(Long selectedEntityID, CustomModuleConstants.CustomFieldType selectedFieldType) throws Exception;

    List<String> getExtraTablesForColumnCreation(EntityBeanObject eob);

    /**
     * Empty by default, as are the options and authorization hooks below, so modules with no
     * post-write or permission work need not override them.
     */
    default void fieldsPostDBOperations(EntityEvent event) {
    }

    default void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) { }

    /**
     * The default body neither does anything nor throws, so no check is applied unless a module
     * overrides it.
     */
    default void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception { }

    default void optionsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception { }

    String getBaseEntity(JSONObject entityObject) throws Exception;

    EntityBeanObject getCategoryConfigBean(EntityBeanObject eob) throws Exception;

    boolean isUniqueField(Map<String, FieldDiff> fieldsUpdated, EntityBeanObject eob, Entity entity) throws Exception;

    void updateFieldsCount(EntityBeanObject categoryEob, EntityBeanObject eob) throws Exception;

    /**
     * Defaults to false; getDisplayNameHistoryDiff likewise defaults to null for every field name.
     */
    default boolean captureFieldGroupInHistory() {
        return false;
    }

    default String getDisplayNameHistoryDiff(String fieldName) {
        return null;
    }

    void markAsDelete(EntityBeanObject fieldObj, String oldDisplayName) throws Exception;

    /**
     * Defaults to true, so every field passes this check unless a module overrides it.
     */
    default boolean isFieldAllowedToDelete(EntityBeanObject fieldObj) throws Exception {
        return true;
    }

    JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String baseEntity) throws Exception;

    JSONArray getEntitiesToRefer(EntityBeanObject additionalFieldObj, String baseEntity) throws Exception;

    int getMaxFieldCount(EntityBeanObject detailsObj, EntityBeanObject categoryConfigBean);

    /**
     * Returns null by default, so callers receive no criteria unless a module overrides it.
     */
    default Criteria getCriteriaForFieldTypeUsage(JSONObject inputData) {
        return null;
    }

    void validateOptionNameLength(EntityBeanObject optionObj, String optionName) throws Exception;
}

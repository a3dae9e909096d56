/*
 * Defines the per-module hooks that ProcessMappedFields drives during a spreadsheet import. For
 * each row and entity the caller calls setEntity, then getReqPathForImport, getInputData and
 * getEntityId to build the record and find an existing match. It then calls the authorization
 * methods, preProcessDataBeforeImport and, after a delete, postDeleteOperations.
 * createResultsFile, insertResults and insertFailedData build the workbook that records each row's
 * outcome, and the other methods describe fields, mappings and permissions for the import wizard.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ImportAgent {
    void initialise(JSONObject inputFromClient, Long userId) throws Exception;

    String getUrlToUploadFile(String entityName);

    /**
     * ProcessMappedFields calls this before each entity of each row, so it marks the point where
     * the current entity changes.
     */
    void setEntity(Entity entity);

    /**
     * For a sub-entity, a null return or any exception makes the caller fail the row with "Parent
     * details are invalid"; for a stand-alone entity null is accepted.
     */
    String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties propertieMapping, Vector headers, Vector rowData) throws Exception;

    void constructInputJsonFromMappings(JSONObject inputData, String modifyField, Field entityFieldObj, String cellDataStr) throws Exception;

    /**
     * A non-null id marks an existing record: IGNORE_DUPLICATE then skips the row, DELETE_AND_ADD
     * deletes it first, and ADD_OR_UPDATE or ONLY_UPDATE update it.
     */
    Long getEntityId(Entity entity, JSONObject inputData, Long impHistoryId);

    JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputData);

    Long getRefEntityId(Entity inputDataEntity, Field entityFieldObj, String cellDataStr, JSONObject parentEntInputData) throws Exception;

    Long createRefEntityAndGetId(Entity referEntity, Field referEntityField, JSONObject referEntInputData) throws Exception;

    JSONObject getRuleToSearchReferEntity(Entity referEntity, String uniqueKey, String uniqueVal, Field referEntityfield) throws Exception;

    Map<String, String> getReferEntityUniqueFieldMap() throws Exception;
      
    /**
     * The returned object, not inputData, is the body sent to the add or update API; the caller
     * passes the entity's default-value mappings as propertieMapping.
     */
    JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation entityOperation, Long impHistoryId, Properties propertieMapping) throws Exception;
  
    JSONArray finaliseEntitiesListForUser(JSONArray entArray);

    Boolean isAuthorizedToViewImportWizard(String module, Long userId) throws Exception;

    /**
     * Consulted only when getHasDynamicRolesForEntityOperations returns true; the caller caches
     * each answer per parent id and operation for the rest of the import.
     */
    Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception;

    default ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        // What are the permissions or values needed for the user to perform the operation on the entity.
        // e.g., a list of permissions or siteIds
        return new ArrayList();
    }

    default ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        // What are the permissions or values user has
        // e.g., a list of permissions or siteIds
        return new ArrayList();
    }

    Boolean getHasDynamicRolesForEntityOperations();
    void setHasDynamicRolesForEntityOperations(Boolean value);

    JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties propertieMapping, Vector headers, Vector rowData, String reqPath) throws Exception;

    void insertResults(Vector headers, Vector rowData, JSONObject resultObj, WritableSheet results);

    void insertFailedData(Vector headers, Vector rowData, String errMessage, WritableSheet failedSheet);

    /**
     * The caller looks the two sheets up by the names given as sheetResults and sheetFailed, so
     * the workbook has to contain sheets with exactly those names.
     */
    WritableWorkbook createResultsFile(Vector headers, File resultsDir, ArrayList<String> entityList, String sheetResults, String sheetFailed);

    ArrayList<String> getEntitiesToImportWith(ArrayList<String> entities, String importPage, String entName) throws Exception;

    String getMappingUrl();

    String getModuleDisplayName(SDResourceBundle resource);

    JSONObject getModuleFieldForImport(String moduleName, String importPage, Long accountId);

    String getReqPathForConvenienceOperation(String entity, String parentModule, Long parentModuleID, String module);

    JSONObject getFields(String moduleDisplayName, String importPage, Long accId);

    JSONObject getMandatoryFieldsFromInput(JSONObject field, String mod_name);

    ArrayList<String> getNonImportableFieldsList(String page);

    Predicate<Field> getFieldPredicate(String page);

    boolean isAllowedToViewImportWizard(String apiVersion, String importPage, Long userId) throws Exception;
    
    /**
     * Runs after a successful delete in DELETE_AND_ADD and before the re-add; id is the input's
     * "id" value, which is 0 when the row has none.
     */
    void postDeleteOperations(Long id, Long entityId, String importEntity) throws Exception;

    /**
     * Passed to every add and update API call; false unless an implementation overrides it.
     */
    default Boolean isRetrospectiveImport() {
        return false;
    }
}

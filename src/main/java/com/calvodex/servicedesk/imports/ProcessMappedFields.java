/*
 * Imports the rows of an uploaded file through the v3 API and reports the outcome.
 * importDataFromFile reads the header line, then calls processEntity once per entity for each data
 * row. processEntity uses the ImportAgent to build the input JSON and find any existing record. It
 * then picks ignore, delete-then-add, update or add from the client's import action, checks
 * authorization, calls the API and turns the response into a success or failure JSON. Each outcome
 * goes to the Results or Failed Records sheet and into the counters of the returned summary, while
 * authorization answers are cached per parent id for the life of the instance.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

public class ProcessMappedFields {
    private Entity entity;
    protected Logger logger = Logger.getLogger(ProcessMappedFields.class.getName());
    
    private JSONObject inputFromClient;
    private ImportAgent importAgent;
    private String module;
    private Long userId;
    /**
     * Flags passed unchanged to every SDPAPIUtil delete, add and update call; nothing in this
     * class changes them.
     */
    private Boolean skipAuthorization = true,skipBasicValidation = false,fromClient=false, isImport = true, validationNeeded = true, trackKeys = true;
    /**
     * Caches of ImportAgent authorization answers keyed by parent id, one map per operation,
     * filled by isAuthorizedForEntityOperation and kept as long as this instance lives.
     */
    protected HashMap<Long,Boolean> idToPermissionsMapForAdd = new HashMap<>();
    protected HashMap<Long,Boolean> idToPermissionsMapForUpdate = new HashMap<>();
    protected HashMap<Long,Boolean> idToPermissionsMapForDelete = new HashMap<>();

    public ProcessMappedFields(JSONObject inputFromClient, Long userId, ImportAgent importAgent) throws Exception {
        this.inputFromClient=inputFromClient;
        // The module name becomes a directory segment of the results path in importDataFromFile,
        // so it passes through removeDirectoryTraversalChars first.
        this.module = SecurityUtil.getInstance().removeDirectoryTraversalChars(inputFromClient.optString(ImportConstants.IMPORT_MODULE));
        this.importAgent = importAgent;
        this.entity = Entity.getByName(inputFromClient.optString("import_entity"));
        this.userId = userId;
    }

    
    
    /**
     * Returns {status, message}, where message holds the results directory name and every counter
     * as a string. The reader must sit at the header line: the first read becomes the headers, and
     * every later read is a data row until EOFException.
     */
    public JSONObject importDataFromFile(Long impHistoryId, ImportFileReader reader, ArrayList<String> entityList) throws Exception {
        Vector headers = new Vector();
        headers.addAll(reader.getAllFieldsInLine());
        // The current time in milliseconds names the results directory and is returned as
        // "results", so the caller can find the files of this run.
        String resultsPath = Long.toString(System.currentTimeMillis());
        // When MDHThreadLocal reports -1 as the helpdesk, the folder "esm_dir" is used instead of
        // the id.
        String instance = MDHThreadLocal.getHelpdesk() != -1L ? MDHThreadLocal.getHelpdesk().toString() : "esm_dir";
        File resultsDir = new File(System.getProperty("server.dir") + File.separator + "ImportResults" + File.separator + instance + File.separator + module + File.separator + resultsPath);
        resultsDir.mkdirs();
        // The sheet names passed here must match the two getSheet lookups that follow.
        WritableWorkbook resultsWorkbook = importAgent.createResultsFile(headers, resultsDir, entityList, "Results", "Failed Records");
        WritableSheet results = resultsWorkbook.getSheet("Results");
        WritableSheet failedSheet = resultsWorkbook.getSheet("Failed Records");
        Vector rowData = null;
        Long failedRecords = 0l, emptyRows = 0l, totalRows = 0l, addedRecords = 0l, updatedRecords = 0l, ignoredRecords = 0l,
                deleteAndAddedRecords = 0l,totalValidRecords = 0l;

        // The outer loop lets reading resume after an exception escapes row processing: the catch
        // records the current row as failed and continues, which restarts the inner loop at the
        // next row. The break after the catch runs once the inner loop ends at end of file.
        while (true) {
            try {
                while (true) {
                    rowData = null;
                    try {
                        // End of file ends the import. Any other read error counts as a row and as
                        // a failure, puts a placeholder row naming its number in the Failed
                        // Records sheet, and reading goes on.
                        rowData = reader.getAllFieldsInLine();
                    } catch (EOFException eof) {
                        break;
                    } catch (Exception ex) {
                        totalRows++;
                        rowData = new Vector();
                        rowData.add("Unable to parse the row " + totalRows + "from file");
                        importAgent.insertFailedData(headers, rowData, "exception while fetching data", failedSheet);
                        failedRecords++;
                        continue;
                    }
                    totalRows++;
                    // Empty rows are counted but neither imported nor written to any sheet.
                    if (isEmptyRow(rowData)) {
                        emptyRows++;
                        continue;
                    }
                    // Each row is imported once for each entity in entityList, in list order, and
                    // each attempt gets its own line in the Results or Failed Records sheet.
                    for (int i = 0; i < entityList.size(); i++) {
                        Boolean importSucceeded = true;
                        JSONObject resultObj = processEntity(Entity.getByName(entityList.get(i)), impHistoryId, userId, headers, rowData);
                        // Counts entity attempts, not rows, and leaves out unreadable rows: one
                        // row imported for two entities adds 2 here, while a parse failure adds
                        // only to failedRecords.
                        totalValidRecords++;
                        // The operation label chosen in processEntity selects which counter grows;
                        // only FAILURE sends the row to the Failed Records sheet.
                        switch (resultObj.optString("operation")) {
                            case ImportConstants.FAILURE: {
                                importSucceeded = false;
                                failedRecords++;
                                break;
                            }
                            case ImportConstants.IGNORE_DUPLICATE_OPERATION: {
                                ignoredRecords++;
                                break;
                            }
                            case ImportConstants.DELETE_AND_ADD_OPERATION: {
                                deleteAndAddedRecords++;
                                break;
                            }
                            case ImportConstants.ADD_OPERATION: {
                                addedRecords++;
                                break;
                            }
                            case ImportConstants.UPDATE_OPERATION: {
                                updatedRecords++;
                                break;
                            }
                        }
                        if (importSucceeded) {
                            importAgent.insertResults(headers, rowData, resultObj, results);
                        } else {
                            importAgent.insertFailedData(headers, rowData, resultObj.getString("error"), failedSheet);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error trace..", ex);
                importAgent.insertFailedData(headers, rowData, "error occurred during input data construction ", failedSheet);
                failedRecords++;
                continue;
            }
            break;
        }

        // Nothing reaches disk until here, after all rows, and the workbook must be written before
        // it is closed.
        resultsWorkbook.write();
        resultsWorkbook.close();

        // Ignored duplicates count as successes.
        Long successRecords = addedRecords + updatedRecords + ignoredRecords + deleteAndAddedRecords;
        
        String status;

        // For example, 5 added and 1 failed gives partial_success, and 0 successes with 1 failure
        // gives failure. No failures gives success, even when every row was empty.
        if (failedRecords > 0 && successRecords > 0) {
            status = "partial_success";
        }else if (failedRecords > 0) {
            status = "failure";
        } else {
            status = "success";
        }
        JSONObject importMessage = new JSONObject();
        importMessage.put("results", resultsPath);

        importMessage.put("total_records", Long.toString(totalValidRecords));

        importMessage.put("success", Long.toString(successRecords));

        importMessage.put("failed", Long.toString(failedRecords));

        importMessage.put("added", Long.toString(addedRecords));

        importMessage.put("deleteAndAdded", Long.toString(deleteAndAddedRecords));

        importMessage.put("updated", Long.toString(updatedRecords));

        importMessage.put("ignored", Long.toString(ignoredRecords));

        JSONObject importResult = new JSONObject();
        importResult.put("status", status);
        importResult.put("message", importMessage);

        return importResult;
    }

    /**
     * A row is empty when every cell equals the empty string; a row with no cells counts as empty,
     * and a null cell makes the row non-empty.
     */
    private boolean isEmptyRow(Vector rowData) {
        boolean emptyRow = true;
        for (int columnIndex = 0; columnIndex < rowData.size(); columnIndex++) {
            if (!"".equals(rowData.get(columnIndex))) {
                emptyRow = false;
                break;
            }
        }
        return emptyRow;
    }



    /**
     * Never throws: every error becomes a failure JSON with operation ImportFailed and an "error"
     * text, and importDataFromFile relies on this to count and record the row.
     */
    private JSONObject processEntity(Entity entity, Long impHistoryId, Long userId, Vector headers, Vector rowData) {
        try {
            importAgent.setEntity(entity);
            String impAct = inputFromClient.optString("import_action");
            // A missing import_action means ONLY_ADD; a non-numeric one throws here and the row
            // fails with "error due to invalid data".
            int importAction = !impAct.isEmpty() ? Integer.parseInt(impAct): ImportConstants.ONLY_ADD;

            String parentEntityName = null;
            Long parentEntityId = null;

            // For a sub-entity, the parent name and id come from the client's parentEntity and
            // parentEntityId when given. Otherwise they come from the row cells mapped by
            // parent_entity and parent_entity_id in the top-level mappings.
            Boolean isSubEntity = ImportUtil.getInstance().isSubEntity(module, entity.getName());
            if (isSubEntity) {
                Properties mappings = convertJsonToColMap((JSONObject) inputFromClient.get("mappings"));
                parentEntityName = inputFromClient.optString("parentEntity").equals("") ?
                        ImportUtil.getInstance().getCellValueFromRow(headers,
                                mappings.getProperty("parent_entity"), rowData)
                        : inputFromClient.optString("parentEntity");
                String parentId = inputFromClient.optString("parentEntityId").equals("") ?
                        ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("parent_entity_id"), rowData)
                        : inputFromClient.optString("parentEntityId");
                // A null id leaves parentEntityId null; a value that is not a whole number, such
                // as "12a", fails the row with "Invalid Parent ID".
                if (parentId != null) {
                    try {
                        parentEntityId = Long.parseLong(parentId);
                    } catch (Exception e) {
                        return getImportFailureResult("Invalid Parent ID");
                    }
                }
            }

            String reqPath = null;
            // Column mappings are read from the object under the entity's name, and default values
            // from the name plus "_default_values"; a missing object gives empty Properties.
            Properties entityMappings = convertJsonToColMap(inputFromClient.optJSONObject("mappings").optJSONObject(entity.getName()));
            Properties entityDefaultValueMappings = convertJsonToColMap(inputFromClient.optJSONObject("mappings").optJSONObject(entity.getName() + "_default_values"));
            try {
                reqPath = importAgent.getReqPathForImport(entity, parentEntityName, parentEntityId, entityMappings, headers, rowData);
                if (isSubEntity && reqPath == null) {
                    return getImportFailureResult("Parent details are invalid");
                }
            } catch (Exception e) {
                return getImportFailureResult("Parent details are invalid");
            }
            JSONObject input_data = importAgent.getInputData(parentEntityName, parentEntityId, entity, entityMappings, headers, rowData, reqPath);

            
            // A non-null entityId means the agent found an existing record for this row, which
            // decides the branch taken below.
            Long entityId = importAgent.getEntityId(entity, input_data, impHistoryId);

            // optLong yields 0 when the input has no "id", and that 0 is what the ignore result
            // and postDeleteOperations receive.
            Long inputId = input_data.optLong("id");
            EntityOperation entityOperation=null;
            // IGNORE_DUPLICATE with a match ends here, without any API call or authorization
            // check, and reports the existing id.
            if (importAction == ImportConstants.IGNORE_DUPLICATE && entityId != null) {
                return getImportSuccessResult(entityId, inputId, entity.getName(), ImportConstants.IGNORE_DUPLICATE_OPERATION);
            }

            try {
                Boolean addReferenceToDB = false;
                String importOperation = ImportConstants.ADD_OPERATION;
                // DELETE_AND_ADD with a match deletes the record first and, if the delete
                // succeeds, falls through to the add below while keeping the DELETE_AND_ADD label;
                // without a match it is a plain add.
                if (importAction == ImportConstants.DELETE_AND_ADD && entityId != null) {
                    entityOperation = EntityOperation.DELETE;
                    importOperation = ImportConstants.DELETE_AND_ADD_OPERATION;
                    if(!isAuthorizedForEntityOperation(entityId,reqPath,entityOperation,input_data)){
                        return getImportFailureResult("user is unauthorized to "+entityOperation+" "+entity.getName());
                    }
                    APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI(entity.getName(),entityId,reqPath,userId,skipAuthorization,skipBasicValidation,fromClient,null);
                    JSONObject resultObj = getImportResult(new APIResult(apiRequest.er), entityOperation, input_data, entity.getName(), addReferenceToDB, impHistoryId, importOperation);
                    // getImportResult returns an empty object for a successful delete, so only a
                    // failure result stops the re-add.
                    if (resultObj.optString("operation") == "ImportFailed") {
                        return resultObj;
                    }
                    importAgent.postDeleteOperations(inputId,entityId,entity.getName());
                }

                // An update needs both a match and ADD_OR_UPDATE or ONLY_UPDATE. Every other case
                // goes to ADD, including ONLY_UPDATE without a match and the add after a delete.
                Boolean isUpdate = entityId != null && (importAction == ImportConstants.ADD_OR_UPDATE || importAction == ImportConstants.ONLY_UPDATE);
                if (isUpdate) {
                    entityOperation = EntityOperation.UPDATE;
                    importOperation = ImportConstants.UPDATE_OPERATION;
                }
                else {
                    entityOperation = EntityOperation.ADD;
                    // Only adds can store an import reference, which getImportResult saves after
                    // the API call succeeds.
                    addReferenceToDB = true;
                    if(entity.getEntityGroup() != null && entity.getEntityGroup().equals("Admin")) { // no import reference is stored for Admin entities
                        addReferenceToDB = false;
                    }
                }
                // Checked again for the add or update, since the earlier check in the delete
                // branch was for DELETE and used a different cache.
                if(!isAuthorizedForEntityOperation(entityId,reqPath,entityOperation,input_data)){
                    return getImportFailureResult("user is unauthorized to "+entityOperation+" "+entity.getName());
                }
                JSONObject tempInputJSON = importAgent.preProcessDataBeforeImport(entity.getName(), input_data, entityOperation, entityId,entityDefaultValueMappings);
                APIRequest apiRequest = null;
                if(isUpdate){
                    apiRequest = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityId, reqPath, tempInputJSON, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, null,isImport,importAgent.isRetrospectiveImport(),validationNeeded);
                }else{
                    apiRequest = SDPAPIUtil.invokeAddAPI(entity.getName(), reqPath, tempInputJSON, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, null,isImport,importAgent.isRetrospectiveImport(),validationNeeded);
                }
                return getImportResult(new APIResult(apiRequest.er), entityOperation, input_data, entity.getName(), addReferenceToDB, impHistoryId, importOperation);
            }catch(SDPAPIException e){
                return getImportFailureResult("Parent details are invalid");
            }
            catch(Exception e){
                return getImportFailureResult("exception while performing "+entityOperation);
            }
        } catch (Exception ex) {
            return getImportFailureResult("error due to invalid data ");
        }
    }

    /**
     * Returns whether the operation is allowed, asking the ImportAgent only when the matching
     * cache has no answer for the parent id.
     */
    private boolean isAuthorizedForEntityOperation(Long entityId,String reqPath,EntityOperation entityOperation,JSONObject input_data) throws Exception{
        if(importAgent.getHasDynamicRolesForEntityOperations() == false){ // no dynamic roles for operations, so no authorization check
            return true;
        }

        Long parentId;
        // With no request path the entity's own id is used. Otherwise, for example,
        // "/requests/42/tasks" splits into "", "requests", "42", "tasks", so the parent id is 42.
        if(reqPath == null){
            parentId = entityId;
            //stand alone entity operations
        }else{                           // parent id is the third segment of the request path
            parentId = Long.valueOf(reqPath.split("/")[2]);
        }
        // An add of a stand-alone entity has no parent id to key on, so the add cache is neither
        // read nor filled for it and the agent is asked each time.
        boolean standAloneEntityAdd = (reqPath == null) && (entityId == null);
        // Cached answers are reused per parent id and operation, so rows under the same parent
        // cost one agent call per operation.
        if(standAloneEntityAdd == false && entityOperation == EntityOperation.ADD && idToPermissionsMapForAdd.containsKey(parentId)){
            return idToPermissionsMapForAdd.get(parentId);
        }else if(entityOperation == EntityOperation.UPDATE && idToPermissionsMapForUpdate.containsKey(parentId)){
            return idToPermissionsMapForUpdate.get(parentId);
        }else if(entityOperation == EntityOperation.DELETE && idToPermissionsMapForDelete.containsKey(parentId)){
            return idToPermissionsMapForDelete.get(parentId);
        }else{
            Boolean isAuthorized = importAgent.isAuthorizedForEntityOperation(entityOperation,parentId,entityId,input_data);
            if(standAloneEntityAdd == false &&  entityOperation == EntityOperation.ADD){
                idToPermissionsMapForAdd.put(parentId,isAuthorized);
            }else if(entityOperation == EntityOperation.UPDATE){
                idToPermissionsMapForUpdate.put(parentId,isAuthorized);
            }else if(entityOperation == EntityOperation.DELETE){
                idToPermissionsMapForDelete.put(parentId,isAuthorized);
            }
            return isAuthorized;
        }
    }

    private JSONObject getImportResult(APIResult result, EntityOperation entityOperation, JSONObject inputJSON, String entityName, boolean addRefToDB, Long impHistoryId, String importOperation) {
        JSONObject response = result.getResultJSON(entityOperation);
        // Any status other than 200 or 201 fails the row, with the API's response_status object as
        // the error text.
        if(result.getFinalHttpStatusCode(entityOperation) != 200 && result.getFinalHttpStatusCode(entityOperation) != 201){
            return getImportFailureResult(response.optJSONObject("response_status").toString());
        }
        // A successful delete returns an empty object, whose missing operation lets processEntity
        // go on to the re-add.
        if(entityOperation == EntityOperation.DELETE){
            return new JSONObject();
        }else {
            response.remove("response_status");
            // Once response_status is removed, the first remaining key holds the entity object,
            // and its id is read as a String and parsed to Long.
            Long entityID = Long.parseLong((String)response.getJSONObject((String) response.keys().next()).get("id"));
            Long referenceID;
            
            // The reference id is the input row's own "id" when present, otherwise the id of the
            // entity just added or updated.
            if(inputJSON.has("id"))
            {
                referenceID = inputJSON.getLong("id") ;
            }
            else
            {
                   referenceID = entityID ;
            }
            // Requested only for adds of non-Admin entities, as decided in processEntity.
            if (addRefToDB) {
                ImportUtil.getInstance().addReferenceToDB(entityID, referenceID, entityName, impHistoryId);
            }
            
            return getImportSuccessResult(entityID, referenceID, entityName, importOperation);
        }
    }

    private JSONObject getImportSuccessResult(Long entityID, Long referenceID, String entityName, String importOperation) {
        JSONObject successResponse = new JSONObject();
        successResponse.put("entityID", entityID);
        successResponse.put("referenceID", referenceID);
        successResponse.put("entity", entityName);
        successResponse.put("operation", importOperation);
        return successResponse;
    }

    private JSONObject getImportFailureResult(String errorMessage) {
        JSONObject failureResponse = new JSONObject();
        failureResponse.put("operation", ImportConstants.FAILURE);
        failureResponse.put("error", errorMessage);
        return failureResponse;
    }

    /**
     * Null gives empty Properties; each value is turned into text with String.valueOf, so numbers
     * and booleans are stored as their string forms.
     */
    private Properties convertJsonToColMap(JSONObject colMapping) {
        Properties propertieMapping = new Properties();
        if (colMapping != null) {
            Iterator it = colMapping.keys();
            String key;
            while (it.hasNext()) {
                key = it.next().toString();
                propertieMapping.setProperty(key, String.valueOf(colMapping.get(key)));
            }

        }
        return propertieMapping;
    }

}

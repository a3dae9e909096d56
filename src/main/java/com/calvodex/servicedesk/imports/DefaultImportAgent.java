/*
 * Supplies the default behaviour of an import agent: ImportAction constructs it by reflection with
 * the module name, then calls initialise with the client's JSON and the user. Per row,
 * getInputData turns the mapped cells into API input and stores the row's reqPath, which
 * getEntityId then uses to search among the same parent's records, so getInputData must run first.
 * Every lookup, whether for a row's own record or a referenced one, goes through findId, which
 * lists at most one record through the API as the stored user. Subclasses override single steps,
 * such as the unique field of a referenced entity or the fields a page excludes, and the other
 * methods use those answers.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The import agent of a module whose records need nothing of their own: a row's input is the
 * mapped cells of the entity's fields (a reference found by its unique field, name where none is
 * registered), a record matches by name, among the parent's records for a sub-entity, and the
 * results workbook lists each row with its outcome. Agents of modules extend it.
 */
public class DefaultImportAgent implements ImportAgent
{
	/**
	 * The module name given at construction, also returned as the module's display name.
	 */
	protected final String module;
	/**
	 * Set by initialise. userId is the user every findId list call runs as, so it stays null until
	 * initialise is called.
	 */
	protected JSONObject inputFromClient;
	protected Long userId;
	/**
	 * Set through setEntity. constructInputJsonFromMappings passes it on to getRefEntityId.
	 */
	protected Entity entity;
	/** The path of the parent's records that the row being imported goes to, null for records without parent. */
	protected String reqPath;
	/**
	 * Starts false. This class only stores the value for callers; nothing here reads it.
	 */
	private Boolean hasDynamicRolesForEntityOperations = false;

	public DefaultImportAgent(String module)
	{
		this.module = module;
	}

	@Override
	public void initialise(JSONObject inputFromClient, Long userId) throws Exception
	{
		this.inputFromClient = inputFromClient;
		this.userId = userId;
	}

	@Override
	public String getUrlToUploadFile(String entityName)
	{
		return "/ImportAction.do";
	}

	@Override
	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	/** For a sub-entity, the parent's records of the entity: "/udf_fields/42/options"; null without a parent. */
	@Override
	public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties propertieMapping, Vector headers, Vector rowData) throws Exception
	{
		// The row itself is not read, so every row under one parent gets the same path.
		return parentEntityName == null || parentEntityId == null ? null : "/" + Entity.getByName(parentEntityName).getPluralName() + "/" + parentEntityId + "/" + entity.getPluralName();
	}

	/** A reference takes the id of the record its cell names, refused (4001) where there is none; other fields take the cell. */
	@Override
	public void constructInputJsonFromMappings(JSONObject inputData, String modifyField, Field entityFieldObj, String cellDataStr) throws Exception
	{
		// A field with no referenced entity keeps the cell text exactly as it is, so numbers and
		// dates go into the input as strings.
		if (entityFieldObj.getRefEntityName() == null)
		{
			inputData.put(modifyField, cellDataStr);
			return;
		}
		// inputData is passed as the fallback source, which getRefEntityId reads only when the
		// cell is null.
		Long refId = getRefEntityId(entity, entityFieldObj, cellDataStr, inputData);
		if (refId == null)
		{
			// A reference that matches no record fails the row instead of leaving the field out.
			throw new SDPAPIException(4001, modifyField);
		}
		// For example, a cell naming a record with id 17 becomes {"id": "17"}, with the id written
		// as text.
		inputData.put(modifyField, new JSONObject().put("id", refId.toString()));
	}

	@Override
	public Long getEntityId(Entity entity, JSONObject inputData, Long impHistoryId)
	{
		// No rule means no lookup, so with the default rule a row without "name" never matches an
		// existing record.
		JSONObject rule = getRuleToSearchEntity(entity, inputData);
		// reqPath, stored by the last getInputData call, limits the search to the current parent's
		// records; it is null for records without a parent.
		return rule == null ? null : findId(entity, rule, reqPath);
	}

	/** The record of the row's name; none where the row has no name. */
	@Override
	public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputData)
	{
		return inputData.has("name") ? RuleParser.getCriteriaObject("name", inputData.getString("name"), QueryConstants.EQUAL) : null;
	}

	/** The id of the record (of the field's entity) whose unique field holds the cell, else the value of that field in parentEntInputData. */
	@Override
	public Long getRefEntityId(Entity inputDataEntity, Field entityFieldObj, String cellDataStr, JSONObject parentEntInputData) throws Exception
	{
		Entity referEntity = entityFieldObj.getRefEntity();
		// Entities missing from the map are searched by "name". A subclass adds an entry to search
		// a referenced entity by another field.
		String uniqueKey = getReferEntityUniqueFieldMap().getOrDefault(referEntity.getName(), "name");
		// A null cell falls back on the value under the same unique key in parentEntInputData; if
		// neither exists, the result is null with no search.
		String uniqueVal = cellDataStr != null ? cellDataStr : parentEntInputData.optString(uniqueKey, null);
		// The referenced record is searched with no path, so the search covers all of its records
		// and is not limited to the import's parent.
		return uniqueVal == null ? null : findId(referEntity, getRuleToSearchReferEntity(referEntity, uniqueKey, uniqueVal, entityFieldObj), null);
	}

	/** Nothing in the program asks an agent to make records it refers to. */
	@Override
	public Long createRefEntityAndGetId(Entity referEntity, Field referEntityField, JSONObject referEntInputData) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONObject getRuleToSearchReferEntity(Entity referEntity, String uniqueKey, String uniqueVal, Field referEntityfield) throws Exception
	{
		// An EQUAL criterion, so the value must match the field exactly, not partially.
		return RuleParser.getCriteriaObject(uniqueKey, uniqueVal, QueryConstants.EQUAL);
	}

	/** The unique field of each entity referred to, where it is not "name": none. */
	@Override
	public Map<String, String> getReferEntityUniqueFieldMap() throws Exception
	{
		// Empty, so getRefEntityId searches every referenced entity by name unless a subclass
		// returns entries.
		return new HashMap<>();
	}

	/** A copy of the row's input, with the defaults of the fields the row leaves out. */
	@Override
	public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation entityOperation, Long impHistoryId, Properties propertieMapping) throws Exception
	{
		// Copying through toString leaves the caller's object unchanged when defaults are added.
		JSONObject input = new JSONObject(inputData.toString());
		for (String key : propertieMapping.stringPropertyNames())
		{
			// Values already in the row win. For example, a mapping {status: "Open"} with input
			// {status: "Closed"} keeps "Closed", while input without status gets "Open".
			if (!input.has(key))
			{
				input.put(key, propertieMapping.getProperty(key));
			}
		}
		return input;
	}

	@Override
	public JSONArray finaliseEntitiesListForUser(JSONArray entArray)
	{
		// All entities are offered, with no filtering for the user.
		return entArray;
	}

	/** Whether the user holds one of the roles of the module's import settings. */
	@Override
	public Boolean isAuthorizedToViewImportWizard(String module, Long userId) throws Exception
	{
		// A module that is absent from the settings, or that lists no roles, lets no one import.
		JSONObject moduleConfig = ImportUtil.getInstance().getModuleConfig(module);
		JSONArray roles = moduleConfig == null ? null : moduleConfig.optJSONArray(ImportConstants.ROLES);
		for (int i = 0; roles != null && i < roles.length(); i++)
		{
			// One matching role is enough, and the roles are checked in the order listed.
			if (ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i)))
			{
				return true;
			}
		}
		return false;
	}

	/** Asked only with dynamic roles, which this agent has not: allowed. */
	@Override
	public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception
	{
		return true;
	}

	@Override
	public Boolean getHasDynamicRolesForEntityOperations()
	{
		return hasDynamicRolesForEntityOperations;
	}

	@Override
	public void setHasDynamicRolesForEntityOperations(Boolean value)
	{
		hasDynamicRolesForEntityOperations = value;
	}

	/** The mapped cells of the entity's fields; a column mapped to no field of the entity is left to the agent. */
	@Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties propertieMapping, Vector headers, Vector rowData, String reqPath) throws Exception
	{
		// Stored for the row so that the later getEntityId search runs under the same parent path.
		this.reqPath = reqPath;
		JSONObject inputData = new JSONObject();
		for (String fieldName : propertieMapping.stringPropertyNames())
		{
			// The mapping pairs a field name with a column name. getCellValueFromRow gives null
			// for a missing column or an empty cell, so such fields are left out of the input
			// instead of being set to empty.
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, propertieMapping.getProperty(fieldName), rowData);
			// A mapped name that is not a field of the entity is skipped here.
			Field field = entity.getFieldByName(fieldName);
			if (cellValue != null && field != null)
			{
				constructInputJsonFromMappings(inputData, fieldName, field, cellValue);
			}
		}
		return inputData;
	}

	@Override
	public void insertResults(Vector headers, Vector rowData, JSONObject resultObj, WritableSheet results)
	{
		// Missing result keys give empty text. A missing entityID is written as "null", because
		// opt returns null and String.valueOf turns that into the text "null".
		addRow(results, headers.size(), rowData, resultObj.optString("entity"), resultObj.optString("operation"), String.valueOf(resultObj.opt("entityID")));
	}

	@Override
	public void insertFailedData(Vector headers, Vector rowData, String errMessage, WritableSheet failedSheet)
	{
		addRow(failedSheet, headers.size(), rowData, errMessage);
	}

	/** Results.xls in the directory: each sheet opens with the file's columns, then Entity, Operation and ID, or Error. */
	@Override
	public WritableWorkbook createResultsFile(Vector headers, File resultsDir, ArrayList<String> entityList, String sheetResults, String sheetFailed)
	{
		try
		{
			// The results sheet is at index 0 and the failed sheet at index 1. Each gets its
			// header row first, so data rows start at row 1.
			WritableWorkbook workbook = Workbook.createWorkbook(new File(resultsDir, ImportConstants.RESULT_FILE_NAME));
			addRow(workbook.createSheet(sheetResults, 0), headers.size(), headers, "Entity", "Operation", "ID");
			addRow(workbook.createSheet(sheetFailed, 1), headers.size(), headers, "Error");
			return workbook;
		}
		catch (IOException e)
		{
			// The I/O failure is rethrown unchecked, because the method declares no checked
			// exception.
			throw new UncheckedIOException(e);
		}
	}

	/** A row after the sheet's last: the cells, empty ones up to the width of the file's columns, then the further values. */
	private void addRow(WritableSheet sheet, int width, Vector cells, String... more)
	{
		// Short rows are padded so that the extra values line up under the headings that
		// createResultsFile wrote. For example, 3 headers and the row [a, b] give [a, b, "",
		// entity, operation, id]. A row longer than the headers is not cut.
		List<Object> values = new ArrayList<>(cells);
		while (values.size() < width)
		{
			values.add("");
		}
		values.addAll(List.of(more));
		// getRows counts the rows written so far, so each call writes directly below the previous
		// row.
		int row = sheet.getRows();
		try
		{
			for (int column = 0; column < values.size(); column++)
			{
				// Every value goes in as a text label, numbers included, and a null cell shows as
				// "null".
				sheet.addCell(new Label(column, row, String.valueOf(values.get(column))));
			}
		}
		catch (WriteException e)
		{
			// WriteException is wrapped so that callers of addRow need not handle it.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entities, String importPage, String entName) throws Exception
	{
		// Only the entity that was asked for is imported.
		return entities;
	}

	/** The page that maps the file's columns to the fields: none of its own. */
	@Override
	public String getMappingUrl()
	{
		// With null, ImportAction skips the mapping page and imports at once, even when the client
		// sent no mappings.
		return null;
	}

	@Override
	public String getModuleDisplayName(SDResourceBundle resource)
	{
		return module;
	}

	/** Nothing in the program asks for it. */
	@Override
	public JSONObject getModuleFieldForImport(String moduleName, String importPage, Long accountId)
	{
		throw new UnsupportedOperationException();
	}

	/** The path of the entity's convenience operation: "vendors/upload?for=import" for the upload. */
	@Override
	public String getReqPathForConvenienceOperation(String entity, String parentModule, Long parentModuleID, String module)
	{
		// Operations other than "upload" use their own name. For example, entity vendor with
		// "delete" gives "vendors/delete".
		return Entity.getByName(entity).getPluralName() + "/" + ("upload".equals(module) ? "upload?for=import" : module);
	}

	/** The fields a column can be mapped to, as UDFOptionImportAgent reads them: {name: {display_name, type, mandatory}}. */
	@Override
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId)
	{
		JSONObject fields = new JSONObject();
		for (Field field : Entity.getByName(entityName).getFields())
		{
			// entityName is passed as the page, so getNonImportableFieldsList receives the
			// entity's name here.
			if (getFieldPredicate(entityName).test(field))
			{
				// "type" is the name of the field type's enum constant.
				fields.put(field.getName(), new JSONObject().put("display_name", field.getDisplayValue()).put("type", field.getFieldType().name()).put("mandatory", field.isMandatory()));
			}
		}
		return fields;
	}

	/** Nothing in the program asks for it. */
	@Override
	public JSONObject getMandatoryFieldsFromInput(JSONObject field, String mod_name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<String> getNonImportableFieldsList(String page)
	{
		// Nothing is excluded by default, and a new list is returned on each call.
		return new ArrayList<>();
	}

	/** Stored fields that are not read-only and not in the page's non-importable list. */
	@Override
	public Predicate<Field> getFieldPredicate(String page)
	{
		ArrayList<String> nonImportable = getNonImportableFieldsList(page);
		// The list is read once, when the predicate is built, not once per field.
		return field -> field.getColumnName() != null && !field.isReadOnly() && !nonImportable.contains(field.getName());
	}

	/** Whether the user may import: the module's roles. Called as the start calls it, with the module and the import's parent, as UDFOptionImportAgent reads them. */
	@Override
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception
	{
		// The parent arguments are not used. Access depends only on the module's roles, checked
		// with the userId stored by initialise.
		return isAuthorizedToViewImportWizard(module, userId);
	}

	/** Nothing is left to do after a record is deleted to be added again. */
	@Override
	public void postDeleteOperations(Long id, Long entityId, String importEntity) throws Exception
	{
	}

	/** The id of the first record of the entity (through the path, where given) that meets the rule, or null. */
	private Long findId(Entity entity, JSONObject rule, String path)
	{
		APIRequest list;
		try
		{
			// Asks for a single row that matches the rule. A null path searches all records of the
			// entity.
			list = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("search_criteria", rule).put("row_count", 1), path, userId, true, true);
		}
		catch (Exception e)
		{
			// Any API failure is rethrown unchecked, which ends the lookup and the row.
			throw new IllegalStateException(e);
		}
		JSONArray records = list.er.getDataList();
		// A null list is treated as a failed call, and its result JSON becomes the message.
		if (records == null)
		{
			throw new IllegalStateException(list.er.getResultJSON(EntityOperation.GET_LIST).toString());
		}
		// The first listed match wins, so duplicate names or unique values resolve to whichever
		// record the list returns first. The id is read as text and parsed.
		return records.isEmpty() ? null : Long.valueOf(records.getJSONObject(0).getString("id"));
	}
}

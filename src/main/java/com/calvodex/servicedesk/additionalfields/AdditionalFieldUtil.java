/*
 * Static helpers around additional fields. The settings file is read lazily once and kept in a
 * volatile field; getConfig(category, key) falls back to the "general" section. Agents are created
 * by reflection from a category's "agent" setting and cached per category. When a UDF table is
 * full, getNextUDFTableName finds or creates the next numbered table and updateCategoryTableName
 * records it as current. udfFieldsCountUpdate recounts a category's columns, and the option
 * helpers read option rows by FIELD_ID.
 */
package com.calvodex.servicedesk.additionalfields;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Additional fields (udf_field, stored in ColumnAliases) and their options: the settings of each
 * field category (server/conf/additional-fields.json, a category's own setting before the
 * "general" one), the agent of a category, the UDF tables a category's fields are columns of
 * (EntityCategoryConfig) and the field statuses (EntityStatus).
 */
public class AdditionalFieldUtil
{
	private static final Logger LOGGER = Logger.getLogger(AdditionalFieldUtil.class.getName());
	/**
	 * One agent instance per category name, shared by all threads.
	 */
	private static final Map<String, AdditionalFieldAgent> AGENTS = new ConcurrentHashMap<>();
	/**
	 * volatile, so a config read by one thread is seen by the others; two first callers may both
	 * read the file, each producing an equal object.
	 */
	private static volatile JSONObject config;

	private static JSONObject getConfig()
	{
		if (config == null)
		{
			try
			{
				// A missing file or bad JSON becomes IllegalStateException and leaves config null,
				// so the next call tries the file again.
				config = new JSONObject(new String(Files.readAllBytes(new File(SDDataManager.getInstance().getConfDir(), "additional-fields.json").toPath()), StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				throw new IllegalStateException("additional-fields.json could not be read", e);
			}
		}
		return config;
	}

	/** The setting of the category, else the general one; null where neither has it. */
	public static Object getConfig(String category, String key)
	{
		JSONObject categoryConfig = getConfig().optJSONObject(category);
		// A key the category has, even set to JSON null, hides the general value. The general
		// section must exist, or getJSONObject throws.
		return categoryConfig != null && categoryConfig.has(key) ? categoryConfig.get(key) : getConfig().getJSONObject(AdditionalFieldConstants.GENERAL).opt(key);
	}

	/** The agent of the category: one instance of the class its "agent" setting names. */
	public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception
	{
		AdditionalFieldAgent agent = AGENTS.get(category);
		if (agent == null)
		{
			// The agent setting must be a class name string, and that class needs a constructor
			// taking the category name.
			agent = (AdditionalFieldAgent) Class.forName((String) getConfig(category, AdditionalFieldConstants.AGENT)).getConstructor(String.class).newInstance(category);
			AGENTS.put(category, agent);
		}
		return agent;
	}

	/** The index after the highest VALUE_INDEX of the field's options (1 for the first). */
	public static long getIndexForOption(String tableName, Long fieldId) throws Exception
	{
		long index = 0;
		// Iterates the VALUE_INDEX column of every option row of the field.
		Iterator<Object> indexes = getOptions(tableName, fieldId).get(tableName, AdditionalFieldConstants.VALUE_INDEX);
		while (indexes.hasNext())
		{
			Object value = indexes.next();
			// Null indexes are skipped; indexes 1, 4 and null give 4, so 5 is returned; a field
			// without options gets 1.
			index = value == null ? index : Math.max(index, ((Number) value).longValue());
		}
		return index + 1;
	}

	public static long getOptionsCountForAField(String tableName, long fieldId) throws Exception
	{
		// Math.max turns a negative size from the data object into 0.
		return Math.max(getOptions(tableName, fieldId).size(tableName), 0);
	}

	private static DataObject getOptions(String tableName, Long fieldId) throws Exception
	{
		return DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, AdditionalFieldConstants.FIELD_ID), fieldId, QueryConstants.EQUAL));
	}

	/** The additional field of the id (the call's parent where it is that field); refused with 4007 where there is none. */
	public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception
	{
		// When the call is nested under this very field, the parent bean already read is reused
		// instead of a second GET.
		EntityBeanObject field = apiRequest.navigationInfo != null && fieldId.equals(apiRequest.navigationInfo.getParentId()) ? apiRequest.navigationInfo.getParentBean()
				: (EntityBeanObject) SDPAPIUtil.invokeGetAPI(AdditionalFieldConstants.UDF_FIELD, fieldId, null, apiRequest.userId, true, true, false, null).er.getData();
		if (field == null)
		{
			throw new SDPAPIException(4007);
		}
		return field;
	}

	/** Marks the field deleted (or published again) through its category's agent. */
	public static void updateFieldStatus(Long fieldId, boolean isDeleted, EntityBeanObject fieldBean) throws Exception
	{
		// The name of the bean's category picks the agent; the status passed is DELETED or
		// PUBLISHED.
		getCategoryInstance(fieldBean.getEntityBeanObject(AdditionalFieldConstants.CATEGORY).getString(AdditionalFieldConstants.NAME)).markAsDelete(fieldBean, isDeleted ? AdditionalFieldConstants.DELETED : AdditionalFieldConstants.PUBLISHED);
	}

	/** The id of the status of this internal name (EntityStatus), or null. */
	public static Long getFieldStatusId(String status) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("EntityStatus", new Criteria(Column.getColumn("EntityStatus", "INTERNAL_NAME"), status, QueryConstants.EQUAL)).getRow("EntityStatus");
		return row == null ? null : row.getLong("STATUSID");
	}

	/** Whether a UDF table of this many columns, its key column aside, holds the category's most. */
	public static boolean isMaxColumnLimitReached(boolean isMultiSelect, int columnCount, int maxColumns)
	{
		// One column is the key: with maxColumns 50, a table of 51 columns (50 UDF) is full, and
		// one of 50 is not.
		return columnCount - 1 >= maxColumns;
	}

	/**
	 * The table after a full one: the same name numbered on (UDF_Request1, UDF_Request2, ...), the
	 * first that is missing, created with the full table's key column, or not yet full.
	 */
	public static String getNextUDFTableName(String tableName, boolean isMultiSelect, String category, int maxColumns) throws Exception
	{
		// The pattern matches any name and splits off trailing digits: "UDF_Request3" gives
		// "UDF_Request" and "3". matches() must run before group() may be read.
		Matcher name = Pattern.compile("^(.*?)(\\d*)$").matcher(tableName);
		name.matches();
		// A name without digits counts as 1, so "UDF_Request" first tries UDF_Request2, and
		// "UDF_Request3" first tries UDF_Request4.
		int number = name.group(2).isEmpty() ? 1 : Integer.parseInt(name.group(2));
		// The loop ends only at a table that is missing or not yet full; full tables are skipped.
		while (true)
		{
			String next = name.group(1) + (++number);
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(next);
			if (definition == null)
			{
				List<String> key = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
				// The new table gets the full table's first key column as a non-null bigint, and
				// the full table's key columns as its primary key.
				DataAccess.createTable(new TableDefinition(next, List.of(new ColumnDefinition(key.get(0), "bigint", false, null)), new PrimaryKeyDefinition(key)));
				LOGGER.info("Additional field table " + next + " created for " + category);
				return next;
			}
			if (!isMaxColumnLimitReached(isMultiSelect, definition.columnCount(), maxColumns))
			{
				return next;
			}
		}
	}

	/** Makes the table the category's current one for new fields (multi-select, or single-value). */
	public static void updateCategoryTableName(Long categoryId, String tableName, boolean isMultiSelect) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl("EntityCategoryConfig");
		// The multi-select flag chooses which of the two current-table columns is set.
		query.setUpdateColumn(isMultiSelect ? "CURRENT_MULTISELECT_TABLE" : "CURRENT_TABLE", tableName);
		query.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(query);
	}

	/** Sets TOTAL_FIELDS of the category's config (of the entity, where given) to the number of its UDF columns. */
	public static void udfFieldsCountUpdate(Long categoryId, Long entityId) throws Exception
	{
		// Counts the category's ColumnAliases rows whose COLUMNNAME matches "UDF_*"; the query
		// API's LIKE uses * as its wildcard.
		Criteria fields = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL).and(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_*", QueryConstants.LIKE);
		UpdateQuery query = new UpdateQueryImpl("EntityCategoryConfig");
		query.setUpdateColumn("TOTAL_FIELDS", Math.max(DataAccessUtil.getInstance().get("ColumnAliases", fields).size("ColumnAliases"), 0));
		Criteria config = new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		// Without an entity id, every config row of the category gets the count.
		query.setCriteria(entityId == null ? config : config.and(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(query);
	}

	/** Refuses option attributes the field's attribute config does not name (4000) and configured mandatory ones left out (4012). */
	public static void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception
	{
		JSONObject attributes = option.optJSONObject(AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES);
		// When the option has no attributes object, the first loop sees no keys; an attribute the
		// config does not name, such as "colour", is refused with 4000.
		for (String key : attributes == null ? new JSONObject().keySet() : attributes.keySet())
		{
			if (!additionalAttributeConfig.has(key))
			{
				throw new SDPAPIException(4000, key);
			}
		}
		for (String key : additionalAttributeConfig.keySet())
		{
			// Each config entry must be an object. A mandatory attribute that is absent or JSON
			// null is refused with 4012, as is any mandatory one when the option has no attributes
			// at all.
			if (additionalAttributeConfig.getJSONObject(key).optBoolean("mandatory") && (attributes == null || attributes.isNull(key)))
			{
				throw new SDPAPIException(4012, key);
			}
		}
	}

	/** The tables that get each new column of the table too: its entry in the category's additional_entities_for_column_creation. */
	public static List<String> getExtraTablesForColumnCreation(String category, String tableName)
	{
		List<String> tables = new ArrayList<>();
		// The setting is cast to an object; where neither the category nor "general" has it, the
		// result is an empty list.
		JSONObject extraTables = (JSONObject) getConfig(category, AdditionalFieldConstants.ADDITIONAL_ENTITIES_FOR_COLUMN_CREATION);
		JSONArray extra = extraTables == null ? null : extraTables.optJSONArray(tableName);
		for (int i = 0; extra != null && i < extra.length(); i++)
		{
			tables.add(extra.getString(i));
		}
		return tables;
	}
}

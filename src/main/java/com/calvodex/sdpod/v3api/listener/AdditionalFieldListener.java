/*
 * Runs around each database write of a udf_field record. beforeDBEvent resolves the category on
 * add and fetches the category's agent. It then authorizes and validates, and on add creates the
 * column through addColumn. afterDBEvent recounts the category's fields on every write but an
 * update, then runs the agent's post steps. Everything agent-specific is looked up by the
 * category's name, so the category bean must carry its name before getAgent is called.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.common.util.CustomModuleConstants.CustomDataType;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Listener of additional fields (udf_field). The agent of the field's category authorizes the
 * write and checks the display name and uniqueness; on add, within the category's field count, it
 * picks the UDF table and the column's data type, and the field gets a new column there,
 * UDF_&lt;type&gt;&lt;n&gt; past every such column of the category and the table (name udf_&lt;type&gt;_&lt;n&gt;
 * unless the category names fields itself), published. After the write the agent recounts the
 * category's fields and runs its own steps.
 */
public class AdditionalFieldListener implements EntityListener
{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		APIRequest request = event.request;
		// A write with no new record falls back to the old one, so the field is never taken from a
		// null bean when the old one exists.
		EntityBeanObject field = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		if (event.getType() == EventType.ADD)
		{
			// On add, the input's category, which may give only an id or a name, is replaced by
			// the full record so getAgent can read its name.
			field.put(AdditionalFieldConstants.CATEGORY, getCategory(field.getEntityBeanObject(AdditionalFieldConstants.CATEGORY)));
		}
		AdditionalFieldAgent agent = getAgent(field);
		if (!request.requestPolicy.skipAuthorization)
		{
			// Authorization runs for deletes too, because it comes before the early return below.
			agent.fieldsAuthorization(request.authInfo, field, request);
		}
		if (event.getType() == EventType.DELETE)
		{
			return;
		}
		if (!request.requestPolicy.skipBasicValidation)
		{
			// The display name is checked only when it changed, while uniqueness is checked on
			// every add and update.
			if (event.differingValues.containsKey(AdditionalFieldConstants.DISPLAY_NAME))
			{
				agent.validateDisplayName(field);
			}
			agent.isUniqueField(event.differingValues, field, request.entity);
		}
		if (event.getType() == EventType.ADD)
		{
			// The column is created last, after validation, so a refused field adds no column.
			addColumn(agent, field);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EntityBeanObject field = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		AdditionalFieldAgent agent = getAgent(field);
		// Updates leave the count as it was. Adds, deletes and MARKED_AS_DELETED, which are all
		// not UPDATE, recount.
		if (event.getType() != EventType.UPDATE)
		{
			agent.updateFieldsCount(field, field.getEntityBeanObject(AdditionalFieldConstants.CATEGORY));
		}
		agent.fieldsPostDBOperations(event);
	}

	private static AdditionalFieldAgent getAgent(EntityBeanObject field) throws Exception
	{
		return AdditionalFieldUtil.getCategoryInstance(field.getEntityBeanObject(AdditionalFieldConstants.CATEGORY).getString(AdditionalFieldConstants.NAME));
	}

	/** The whole record of the category the input names by id or name; refused (4001) where there is none. */
	private static EntityBeanObject getCategory(EntityBeanObject category) throws Exception
	{
		// An id wins over a name when both are given.
		Long categoryId = category.getId() != null ? category.getId() : CustomModuleUtil.getCategoryId(category.optString(AdditionalFieldConstants.NAME));
		// The category is read through the v3 GET of the category entity. A null id and an empty
		// result both end in 4001 below.
		EntityBeanObject record = categoryId == null ? null : (EntityBeanObject) SDPAPIUtil.invokeGetAPI(AdditionalFieldConstants.ENTITY_CATEGORY, categoryId, null, null, true, true, false, null).er.getData();
		if (record == null)
		{
			throw new SDPAPIException(4001, AdditionalFieldConstants.CATEGORY);
		}
		return record;
	}

	private static void addColumn(AdditionalFieldAgent agent, EntityBeanObject field) throws Exception
	{
		EntityBeanObject config = agent.getCategoryConfigBean(field);
		// The check is on the stored total before this field is added. With a limit of 50, a total
		// of 49 passes and a total of 50 is refused.
		if (config.optInt(AdditionalFieldConstants.TOTAL_FIELDS) >= agent.getMaxFieldCount(config, field))
		{
			throw new SDPAPIException(4001, AdditionalFieldConstants.CATEGORY);
		}
		CustomFieldType fieldType;
		try
		{
			// An unknown field type makes getFieldType throw IllegalArgumentException, which is
			// turned into a 4001 on field_type.
			fieldType = CustomFieldType.getFieldType(field.getString(AdditionalFieldConstants.FIELD_TYPE));
		}
		catch (IllegalArgumentException e)
		{
			throw new SDPAPIException(4001, AdditionalFieldConstants.FIELD_TYPE);
		}
		String category = field.getEntityBeanObject(AdditionalFieldConstants.CATEGORY).getString(AdditionalFieldConstants.NAME);
		// String.valueOf followed by parseBoolean accepts the setting stored as either a boolean
		// or a string. A null, or anything but true, gives false.
		boolean saveAsText = Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(category, AdditionalFieldConstants.SAVE_SELECTABLE_VALUE_AS_TEXT)));
		String table = agent.changeUDFTableForColumnCreation(agent.getUDFTable(field), field);
		String dataType = agent.getColumnDataType(field, fieldType, saveAsText, table);
		// A data type ending in CHAR (SCHAR included) puts the column in the CHAR family whatever
		// the field type. Any other data type takes the field type's own column name.
		String family = dataType.endsWith(CustomDataType.CHAR.name()) ? CustomDataType.CHAR.getColumnName() : fieldType.getColumnName();
		// For example, if the table holds family1 and family3 and the category's aliases hold
		// family5, the new column is family6.
		String column = family + nextColumnNumber(field, table, family);
		field.put(AdditionalFieldConstants.TABLE_NAME, table).put(AdditionalFieldConstants.COLUMN_NAME, column);
		List<String> tables = new ArrayList<>(agent.getExtraTablesForColumnCreation(field));
		// The main table goes first, then the agent's extra tables, and each gets the same column
		// definition.
		tables.add(0, table);
		for (String udfTable : tables)
		{
			DataAccess.addColumn(udfTable, new ColumnDefinition(column, getSQLType(dataType), true, null));
		}
		if (!field.has(AdditionalFieldConstants.NAME))
		{
			// Without a name, the column name is lower-cased and an underscore is put before its
			// trailing number, so UDF_CHAR8 becomes udf_char_8.
			field.put(AdditionalFieldConstants.NAME, column.toLowerCase().replaceFirst("(\\d+)$", "_$1"));
		}
		Long published = AdditionalFieldUtil.getFieldStatusId(AdditionalFieldConstants.PUBLISHED);
		// The status is set as a new entity_status bean that holds only the id, as a string.
		field.put(AdditionalFieldConstants.STATUS, EntityBeanObject.getNewBeanObject(Entity.getByName("entity_status"), new JSONObject().put("id", String.valueOf(published))));
	}

	/** One past the highest number of the column family among the table's columns and the category's fields. */
	private static int nextColumnNumber(EntityBeanObject field, String table, String family) throws Exception
	{
		List<Object> names = new ArrayList<>();
		// Both the table's physical columns and the category's ColumnAliases names are counted, so
		// a number used in either one is not reused.
		MetaDataUtil.getTableDefinitionByName(table).getColumnList().forEach(column -> names.add(column.getColumnName()));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), field.getEntityBeanObject(AdditionalFieldConstants.CATEGORY).getId(), QueryConstants.EQUAL);
		DataAccessUtil.getInstance().get("ColumnAliases", criteria).get("ColumnAliases", "COLUMNNAME").forEachRemaining(names::add);
		int number = 0;
		for (Object name : names)
		{
			// Names are upper-cased before matching, so lower-case aliases count too. A name with
			// anything after its digits does not match.
			if (name != null && name.toString().toUpperCase().matches(family + "\\d+"))
			{
				number = Math.max(number, Integer.parseInt(name.toString().substring(family.length())));
			}
		}
		// With no matching name this returns 1.
		return number + 1;
	}

	/** The column type of an agent's data type (CHAR and SCHAR are text). */
	private static String getSQLType(String dataType)
	{
		// Any data type not listed, CHAR and SCHAR included, maps to character varying.
		switch (dataType)
		{
			case "BIGINT":
				return "bigint";
			case "DOUBLE":
				return "double precision";
			case "BOOLEAN":
				return "boolean";
			default:
				return "character varying";
		}
	}
}

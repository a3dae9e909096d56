/*
 * Looks up custom-module metadata by id or name through one helper, getRow, which turns any read
 * failure into a logged null. The id and name lookups therefore give null both when data is absent
 * and when it cannot be read. The field lookups throw instead, and go from EntityFieldMapping to
 * ColumnAliases in two queries. The class also creates and drops the link tables of module
 * relationships through the persistence layer's table calls.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.utils.AssociationConstants;

/**
 * Modules (EntityDefinition), their field categories (EntityCategory) and statuses (EntityStatus),
 * the fields of a module (EntityFieldMapping to ColumnAliases), and the tables of the links of
 * module relationships.
 */
public class CustomModuleUtil
{
	private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());

	/** The row of the table whose column has the value, or null (also where it cannot be read). */
	private static Row getRow(String table, String column, Object value)
	{
		try
		{
			return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL)).getRow(table);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, table + " could not be read", e);
			return null;
		}
	}

	public static String getCategoryName(Long categoryId)
	{
		// A null id gives null without running a query.
		Row row = categoryId == null ? null : getRow("EntityCategory", "CATEGORY_ID", categoryId);
		return row == null ? null : row.getString("NAME");
	}

	public static Long getCategoryId(String categoryName)
	{
		Row row = getRow("EntityCategory", "NAME", categoryName);
		return row == null ? null : row.getLong("CATEGORY_ID");
	}

	/** The internal name (draft, published, ...) of a status. */
	public static String getStatusName(Long statusId)
	{
		Row row = statusId == null ? null : getRow("EntityStatus", "STATUSID", statusId);
		return row == null ? null : row.getString("INTERNAL_NAME");
	}

	/** The id of the module of the API name, else of the module relationship of the name (whose links are an entity of that name). */
	public static Long getEntityID(String entityName)
	{
		// Module API names are tried first, so a relationship with the same name as a module is
		// reached only when no module has that name.
		Row row = getRow("EntityDefinition", "API_NAME", entityName);
		if (row != null)
		{
			return row.getLong("ENTITY_ID");
		}
		row = getRow("ModuleRelationship", "NAME", entityName);
		return row == null ? null : row.getLong("ID");
	}

	public static String getEntityName(Long entityId)
	{
		// Unlike the category and status lookups, a null id is not checked here; it goes straight
		// to the query.
		Row row = getRow("EntityDefinition", "ENTITY_ID", entityId);
		return row == null ? null : row.getString("API_NAME");
	}

	/** The module of the id, or null. */
	public static SDModuleDetail getModuleDetails(Long entityId)
	{
		Row row = getRow("EntityDefinition", "ENTITY_ID", entityId);
		return row == null ? null : new SDModuleDetail(row);
	}

	/** The modules above the module (PARENT_ID), the nearest first. */
	public static ArrayList<Long> getParentModules(Long entityId)
	{
		ArrayList<Long> parents = new ArrayList<>();
		// Follows PARENT_ID up one row at a time. With A (parent B), B (parent C) and C (no
		// parent), it gives [B, C]. An id already in the list stops the walk, so the cycle A→B→A
		// gives [B, A] and ends. A parent whose row is missing or unreadable also ends the walk.
		for (Row row = getRow("EntityDefinition", "ENTITY_ID", entityId); row != null && row.get("PARENT_ID") != null && !parents.contains(row.getLong("PARENT_ID")); row = getRow("EntityDefinition", "ENTITY_ID", row.get("PARENT_ID")))
		{
			parents.add(row.getLong("PARENT_ID"));
		}
		return parents;
	}

	/**
	 * Creates the table of the links of a module relationship: each row a record of the source
	 * module (SOURCE_INSTANCE_ID) linked to one of the destination module (DESTINATION_INSTANCE_ID).
	 */
	public static void createDynamicAssociationTable(String tableName, Long sourceModuleId, Long destinationModuleId) throws Exception
	{
		List<ColumnDefinition> columns = new ArrayList<>();
		// All three columns are bigint, and only the first is the primary key; the column names
		// come from AssociationConstants.
		for (String column : new String[] {AssociationConstants.ASSOCIATION_TABLE_PK_COL, AssociationConstants.ASSOCIATION_TABLE_SOURCE_COL, AssociationConstants.ASSOCIATION_TABLE_DESTINATION_COL})
		{
			columns.add(new ColumnDefinition(column, "bigint", false, null));
		}
		DataAccess.createTable(new TableDefinition(tableName, columns, new PrimaryKeyDefinition(List.of(AssociationConstants.ASSOCIATION_TABLE_PK_COL))));
		// The module ids go only into the log; nothing in the new table records them.
		LOGGER.info("Association table " + tableName + " created for the modules " + sourceModuleId + " and " + destinationModuleId);
	}

	public static void dropTable(String tableName) throws Exception
	{
		DataAccess.dropTable(tableName);
	}

	/** The modules the field belongs to. */
	public static List<Long> getEntitiesForField(Long fieldId) throws Exception
	{
		List<Long> entityIds = new ArrayList<>();
		Iterator<Object> ids = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL)).get("EntityFieldMapping", "ENTITY_ID");
		// Each id is read as a Number and converted to long, whatever numeric type the row holds.
		ids.forEachRemaining(id -> entityIds.add(((Number) id).longValue()));
		return entityIds;
	}

	/** The ids and API names of the module's fields. */
	public static BidiMap<Long, String> getFieldIdNameMap(Long entityId) throws Exception
	{
		List<Object> fieldIds = new ArrayList<>();
		// First query: the ids of all fields mapped to the module.
		DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL)).get("EntityFieldMapping", "FIELD_ID").forEachRemaining(fieldIds::add);
		BidiMap<Long, String> fields = new DualHashBidiMap<>();
		// Second query: one IN query of ColumnAliases for all those ids together.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds, QueryConstants.IN)).getRows("ColumnAliases");
		// A DualHashBidiMap also keeps names unique: a second field whose API name is already
		// present replaces the earlier entry, so the map can hold fewer entries than there are
		// fields.
		rows.forEachRemaining(row -> fields.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME")));
		return fields;
	}
}

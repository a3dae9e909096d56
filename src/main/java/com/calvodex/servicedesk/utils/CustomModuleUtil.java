package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.SDModuleDetail;

/**
 * Modules (EntityDefinition), their field categories (EntityCategory) and statuses (EntityStatus),
 * and the fields of a module (EntityFieldMapping to ColumnAliases).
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

	public static Long getEntityID(String entityName)
	{
		Row row = getRow("EntityDefinition", "API_NAME", entityName);
		return row == null ? null : row.getLong("ENTITY_ID");
	}

	public static String getEntityName(Long entityId)
	{
		Row row = getRow("EntityDefinition", "ENTITY_ID", entityId);
		return row == null ? null : row.getString("API_NAME");
	}

	/** The module of the id, or null. */
	public static SDModuleDetail getModuleDetails(Long entityId)
	{
		Row row = getRow("EntityDefinition", "ENTITY_ID", entityId);
		return row == null ? null : new SDModuleDetail(row);
	}

	/** The modules the field belongs to. */
	public static List<Long> getEntitiesForField(Long fieldId) throws Exception
	{
		List<Long> entityIds = new ArrayList<>();
		Iterator<Object> ids = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL)).get("EntityFieldMapping", "ENTITY_ID");
		ids.forEachRemaining(id -> entityIds.add(((Number) id).longValue()));
		return entityIds;
	}

	/** The ids and API names of the module's fields. */
	public static BidiMap<Long, String> getFieldIdNameMap(Long entityId) throws Exception
	{
		List<Object> fieldIds = new ArrayList<>();
		DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL)).get("EntityFieldMapping", "FIELD_ID").forEachRemaining(fieldIds::add);
		BidiMap<Long, String> fields = new DualHashBidiMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds, QueryConstants.IN)).getRows("ColumnAliases");
		rows.forEachRemaining(row -> fields.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME")));
		return fields;
	}
}

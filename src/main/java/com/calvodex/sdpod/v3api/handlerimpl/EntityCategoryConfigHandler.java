/*
 * Looks up one EntityCategoryConfig row, either by category id alone or by category and entity id,
 * and returns it as a bean of the entity_category_config entity. Both public overloads only build
 * the criteria. They share one private lookup that reads the entity's table and converts the first
 * row found, so a caller never gets a list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of entity_category_config: the UDF tables (current_table, current_multiselect_table) and
 * field counts (total_fields, max_fields) of each field category, and of each module (or module
 * relationship) of a category that keeps them per module.
 */
public class EntityCategoryConfigHandler extends DefaultEntityHandler
{
	/** The config of the category, or null where it has none. */
	public EntityBeanObject getEntityCategoryConfigBean(Long categoryId) throws Exception
	{
		return getEntityCategoryConfigBean(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
	}

	/** The config of the category for the module (or module relationship) of the id, or null where it has none. */
	public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long entityId) throws Exception
	{
		// The entity id is ANDed onto the category match, so a category kept per module resolves
		// to that module's row. With the one-argument overload, the first row of the category is
		// the one returned.
		return getEntityCategoryConfigBean(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
				.and(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
	}

	private EntityBeanObject getEntityCategoryConfigBean(Criteria criteria) throws Exception
	{
		Entity entity = Entity.getByName("entity_category_config");
		Row row = DataAccessUtil.getInstance().get(entity.getTableName(), criteria).getRow(entity.getTableName());
		// No match gives null instead of an exception, so callers must check for null before
		// reading counts or tables from the bean.
		return row == null ? null : toBean(entity, row, null);
	}
}

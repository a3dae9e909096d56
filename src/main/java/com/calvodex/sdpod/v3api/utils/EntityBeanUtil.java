/*
 * getTempObject builds a bean that holds only an id, for calls that need just a record's identity.
 * checkCombinedUniqueFields builds one criteria that ANDs the stored values of all the given
 * fields, excluding the record's own row when it has an id. It refuses the record when any row
 * matches.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Checks on the beans of v3 records.
 */
public class EntityBeanUtil
{
	/** A bean of the entity's record of the id, holding the id alone. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception
	{
		// The id is stored as a string, for example 5 as "5".
		return EntityBeanObject.getNewBeanObject(entity, new JSONObject().put("id", String.valueOf(id)));
	}

	/**
	 * Refuses (4008, the fields) a record whose values of the fields, taken together, another
	 * record of the entity has. A record already stored is checked only when the diff changes one
	 * of them; text is compared without case unless caseSensitive.
	 */
	public static void checkCombinedUniqueFields(Entity entity, EntityBeanObject bean, Map<String, FieldDiff> diff, List<Field> fields, boolean caseSensitive) throws Exception
	{
		// A stored record whose diff touches none of the fields skips the query; a new record (no
		// id) is always checked.
		if (bean.getId() != null && fields.stream().noneMatch(field -> diff.containsKey(field.getName())))
		{
			return;
		}
		String table = entity.getTableName();
		// Excluding the record's own row keeps an unchanged stored record from matching itself.
		Criteria criteria = bean.getId() == null ? null : new Criteria(Column.getColumn(table, entity.getIdColumn()), bean.getId(), QueryConstants.NOT_EQUAL);
		List<String> names = new ArrayList<>();
		for (Field field : fields)
		{
			Object value = bean.opt(field.getName());
			// A referred record is compared by its id, then every value is converted to its
			// database form by the field's type.
			value = field.getFieldType().toDB(field, value instanceof EntityBeanObject ? ((EntityBeanObject) value).getId() : value);
			Criteria fieldCriteria = new Criteria(Column.getColumn(table, field.getColumnName()), value, QueryConstants.EQUAL, caseSensitive);
			criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
			names.add(field.getName());
		}
		// One matching row is enough. For example, with fields name and site set to "A" and "X",
		// any other row holding "A" and "X" refuses the record.
		if (DataAccessUtil.getInstance().get(table, criteria).containsTable(table))
		{
			throw new SDPAPIException(4008, names);
		}
	}
}

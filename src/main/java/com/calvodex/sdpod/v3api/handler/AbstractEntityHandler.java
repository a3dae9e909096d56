/*
 * Reads records for the v3 handlers. getBean and getBeans build criteria on the entity's table,
 * narrowed by getParentCriteria when the path goes through a parent, and turn each row into a bean
 * with toBean. References in a row are expanded into small {id, name} beans by getRefBean, with
 * one query per referenced row. toRow does the reverse for writes, turning bean values into column
 * values through the field types, and validateRelationship checks that ids belong to a parent.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * Reads an entity's records from its table as beans, one by id or a page of a list, within the
 * parent the call navigates through.
 */
public abstract class AbstractEntityHandler implements APIHandler
{
	/** The record with this id, or null where there is none (within the call's parent). */
	public EntityBeanObject getBean(APIRequest request, Long id) throws Exception
	{
		Entity entity = request.entity;
		// The parent criteria narrows the lookup, so an id that exists under another parent reads
		// as absent.
		Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL).and(getParentCriteria(request));
		Row row = DataAccessUtil.getInstance().get(entity.getTableName(), criteria).getRow(entity.getTableName());
		return row == null ? null : toBean(entity, row, request.navigationInfo);
	}

	/**
	 * One page of the records that meet the list_info's search_fields and search_criteria (a rule), and the entity's condition, in its order; sets has_more_rows.
	 * A list asked for without sign-in holds only the records whose is_public is true, where the entity has that field.
	 */
	public List<EntityBeanObject> getBeans(APIRequest request, ListInfo listInfo) throws Exception
	{
		Entity entity = request.entity;
		String table = entity.getTableName();
		JSONObject info = listInfo.getListInfo();
		Criteria criteria = getParentCriteria(request);
		JSONObject search = info.optJSONObject("search_fields");
		// Without search_fields the loop runs over an empty key set, so search.get is never
		// reached on null.
		for (String key : search == null ? new JSONObject().keySet() : search.keySet())
		{
			Field field = entity.getFieldByName(key);
			if (field == null || field.getColumnName() == null)
			{
				throw new SDPAPIException(4001, "search_fields");
			}
			Column column = Column.getColumn(table, field.getColumnName());
			// A field whose column form is a string is matched as a substring with wildcards on
			// both ends, e.g. "net" matches "network"; other types must equal the converted value.
			// A value of the wrong kind fails here with 4001 for the field.
			Criteria fieldCriteria = field.getFieldType().toDB(field, search.get(key)) instanceof String
					? new Criteria(column, "*" + search.get(key) + "*", QueryConstants.LIKE, false)
					: new Criteria(column, field.getFieldType().toDB(field, search.get(key)), QueryConstants.EQUAL);
			criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
		}
		// The call's search_criteria and the entity's own condition are both parsed as rules and
		// combined with AND; each is skipped when absent.
		for (Object rule : new Object[] {info.opt("search_criteria"), entity.getCondition()})
		{
			if (rule == null)
			{
				continue;
			}
			Criteria ruleCriteria = RuleParser.getCriteria(entity, rule, entity.getRuleValidator(null, "search_criteria"));
			criteria = criteria == null ? ruleCriteria : criteria.and(ruleCriteria);
		}
		Field publicField = entity.getFieldByName("is_public");
		// The sign-in flag is read from the thread's context, so a signed-out list of an entity
		// that has is_public shows only public records.
		if (publicField != null && Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("isRequestFromNonLogin")))
		{
			Criteria publicOnly = new Criteria(Column.getColumn(table, publicField.getColumnName()), Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria == null ? publicOnly : criteria.and(publicOnly);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.setCriteria(criteria);
		// Sorting defaults to the id field; any sort_order other than desc sorts ascending.
		Field sortField = entity.getFieldByName(info.optString("sort_field", "id"));
		if (sortField == null || sortField.getColumnName() == null)
		{
			throw new SDPAPIException(4001, "sort_field");
		}
		query.addSortColumn(new SortColumn(Column.getColumn(table, sortField.getColumnName()), !"desc".equalsIgnoreCase(info.optString("sort_order", "asc"))));
		int rowCount = listInfo.getRowCount();
		// One row more than the page is fetched so has_more_rows is known without a count: with a
		// row count of 10, 11 rows are asked for, 10 are kept, and an eleventh sets has_more_rows
		// to true.
		query.setRange(new Range(listInfo.getStartIndex(), rowCount + 1));
		List<EntityBeanObject> beans = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(table);
		while (rows.hasNext() && beans.size() < rowCount)
		{
			beans.add(toBean(entity, rows.next(), request.navigationInfo));
		}
		info.put("has_more_rows", rows.hasNext()).put("start_index", listInfo.getStartIndex());
		// The row count becomes the number returned, so a last page of 4 reports 4 rather than the
		// size that was asked for.
		listInfo.setRowCount(beans.size());
		return beans;
	}

	/**
	 * The records of the call's parent only, where it navigates through one: those whose parent
	 * field holds it, or, where the path names the child entity, any field referring to its entity.
	 */
	protected Criteria getParentCriteria(APIRequest request) throws Exception
	{
		NavigationInfo navigation = request.navigationInfo;
		// Without a parent there is no restriction; getBeans then starts from null and adds only
		// its own criteria.
		if (navigation == null || navigation.getParentField() == null)
		{
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn(request.entity.getTableName(), navigation.getParentField().getColumnName()), navigation.getParentId(), QueryConstants.EQUAL);
		// Only when the path names the child entity (no ref field) are the other fields that refer
		// to the parent entity added with OR, so a record linked to the parent through any of them
		// is included; through a parent's field only the parent field matches.
		for (Field field : navigation.getRefField() == null ? request.entity.getFields() : List.<Field>of())
		{
			if (field != navigation.getParentField() && navigation.getParentEntity().getName().equals(field.getRefEntityName()))
			{
				criteria = criteria.or(Column.getColumn(request.entity.getTableName(), field.getColumnName()), navigation.getParentId(), QueryConstants.EQUAL);
			}
		}
		return criteria;
	}

	/** The bean of a row: a reference becomes {id, name} of the record it refers to. */
	protected EntityBeanObject toBean(Entity entity, Row row, NavigationInfo navigation) throws Exception
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, navigation);
		for (Field field : entity.getFields())
		{
			// Fields without a column are left out of the bean.
			if (field.getColumnName() == null)
			{
				continue;
			}
			Object value = row.get(field.getColumnName());
			Entity refEntity = field.getRefEntity();
			// A null reference goes through fromDB and becomes JSON null instead of a reference
			// bean.
			bean.put(field.getName(), refEntity != null && value != null ? getRefBean(refEntity, value) : field.getFieldType().fromDB(value));
		}
		return bean;
	}

	/** A record referred to: {id, name} of the entity's record of the id, and its internal_name where the entity has one. */
	public static EntityBeanObject getRefBean(Entity refEntity, Object id) throws Exception
	{
		EntityBeanObject ref = EntityBeanObject.getNewBeanObject(refEntity);
		// The id is written as a string, the way LONG values travel in the API.
		ref.put("id", id.toString());
		Field nameField = refEntity.getFieldByName("name");
		Field internalNameField = refEntity.getFieldByName("internal_name");
		// Without a name column only the id is returned and no query is run.
		if (nameField != null && nameField.getColumnName() != null)
		{
			DataObject refRows = DataAccessUtil.getInstance().get(refEntity.getTableName(), new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()), id, QueryConstants.EQUAL));
			Row refRow = refRows.getRow(refEntity.getTableName());
			// A reference to a row that no longer exists keeps its id, with name null and no
			// internal_name.
			ref.put("name", refRow == null ? JSONObject.NULL : nameField.getFieldType().fromDB(refRow.get(nameField.getColumnName())));
			if (internalNameField != null && refRow != null)
			{
				ref.put("internal_name", refRow.get(internalNameField.getColumnName()));
			}
		}
		return ref;
	}

	/** Refuses (4001, the field) ids that are not records the parent's field leads to, those whose mapped_by field holds the parent. */
	public void validateRelationship(Entity parentEntity, Long parentId, Field field, Long[] ids, NavigationInfo grandParentInfo) throws Exception
	{
		Entity childEntity = field.getRefEntity();
		String table = childEntity.getTableName();
		Criteria criteria = new Criteria(Column.getColumn(table, childEntity.getIdColumn()), ids, QueryConstants.IN)
				.and(new Criteria(Column.getColumn(table, childEntity.getFieldByName(field.getMappedBy()).getColumnName()), parentId, QueryConstants.EQUAL));
		// The number of matching rows must equal the number of ids, so one id that is outside the
		// parent or does not exist refuses the whole set; repeated ids in the array also make the
		// counts differ.
		if (DataAccessUtil.getInstance().get(table, criteria).size(table) != ids.length)
		{
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/** Sets the bean's values of the given fields into the row's columns. */
	protected void toRow(EntityBeanObject bean, Iterable<String> fieldNames, Row row) throws SDPAPIException
	{
		for (String fieldName : fieldNames)
		{
			Field field = bean.getEntity().getFieldByName(fieldName);
			if (field == null || field.getColumnName() == null)
			{
				continue;
			}
			Object value = bean.opt(fieldName);
			// A reference is stored as the id of the bean it holds.
			if (value instanceof EntityBeanObject)
			{
				value = ((EntityBeanObject) value).getId();
			}
			// A value that does not convert throws 4001 for the field from toDB, leaving the row
			// partly set.
			row.set(field.getColumnName(), field.getFieldType().toDB(field, value));
		}
	}
}

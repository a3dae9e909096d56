/*
 * Turns rule JSON into query criteria. getCriteriaObject and combine build rules, and getCriteria
 * walks a rule tree recursively, joining each node's children in order. For each node,
 * getCriterion resolves the field through the validator and converts the values to database form.
 * When the field belongs to another entity, it wraps the criterion in an IN subquery on the
 * linking column.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;

/**
 * Rules on v3 records, as JSON: {"field": variable, "condition": "is", "is not", "contains", "not contains",
 * "greater than" or "lesser than" (the report filters' conditions), "value": ... or "values": [...]}, with "children" (or an array of such) each joined by its "logical_operator" (AND where none),
 * and the criteria of a rule on an entity's table.
 */
public class RuleParser
{
	/**
	 * Keyed by condition text, with values that must stay distinct so the reverse lookup in
	 * getCriteriaObject finds one condition per comparator.
	 */
	private static final Map<String, Integer> CONDITIONS = Map.of("is", QueryConstants.EQUAL, "is not", QueryConstants.NOT_EQUAL, "contains", QueryConstants.LIKE,
			"not contains", QueryConstants.NOT_LIKE, "greater than", QueryConstants.GREATER_THAN, "lesser than", QueryConstants.LESS_THAN);

	public static JSONObject getCriteriaObject(String field, String value, int comparator)
	{
		// A comparator with no condition makes orElseThrow throw NoSuchElementException.
		String condition = CONDITIONS.entrySet().stream().filter(entry -> entry.getValue() == comparator).findFirst().orElseThrow().getKey();
		return new JSONObject().put("field", field).put("condition", condition).put("value", value);
	}

	/** Joins the criteria to the rule as a child, with the logical operator. */
	public static void combine(JSONObject rule, JSONObject criteria, String logicalOperator)
	{
		// append adds the criteria to the rule's children array, creating the array when absent.
		// The operator is written onto the passed object itself.
		rule.append("children", criteria.put("logical_operator", logicalOperator));
	}

	/**
	 * The criteria of the rule on the entity's table, its variables resolved by the rule validator.
	 * A variable that resolves to a field of another entity is met by the records that the entity's
	 * field of the variable's first part (or else the one referring to that entity) refers to.
	 */
	public static Criteria getCriteria(Entity entity, Object rule, DefaultRuleValidator validator) throws SDPAPIException
	{
		// A bare array is a list of children with no criterion of its own. An object is itself a
		// criterion and may have children.
		JSONArray children = rule instanceof JSONArray ? (JSONArray) rule : ((JSONObject) rule).optJSONArray("children");
		// getCriterion reads field with getString, so every object node, grouping ones included,
		// must name a field.
		Criteria criteria = rule instanceof JSONObject ? getCriterion(entity, (JSONObject) rule, validator) : null;
		for (int i = 0; children != null && i < children.length(); i++)
		{
			Criteria child = getCriteria(entity, children.getJSONObject(i), validator);
			// Children join left to right with no precedence. For A, then B with OR, then C with
			// AND, the result is (A OR B) AND C. The first child of a bare array ignores its own
			// operator.
			criteria = criteria == null ? child : "OR".equalsIgnoreCase(children.getJSONObject(i).optString("logical_operator")) ? criteria.or(child) : criteria.and(child);
		}
		return criteria;
	}

	private static Criteria getCriterion(Entity entity, JSONObject rule, DefaultRuleValidator validator) throws SDPAPIException
	{
		String variable = rule.getString("field");
		Field field = validator.getField(variable);
		// A missing or unknown condition is refused with 4001 on condition.
		Integer comparator = CONDITIONS.get(rule.optString("condition"));
		if (comparator == null)
		{
			throw new SDPAPIException(4001, "condition");
		}
		JSONArray values = rule.optJSONArray("values");
		List<Object> list = new ArrayList<>();
		for (int i = 0; values != null && i < values.length(); i++)
		{
			list.add(field.getFieldType().toDB(field, values.get(i)));
		}
		// values wins over value. A values array with one element is used as a plain value, and
		// one with several as a list.
		Object value = values == null ? field.getFieldType().toDB(field, rule.opt("value")) : list.size() == 1 ? list.get(0) : list;
		boolean like = comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE;
		// A contains rule with several values is met by any of them, a not-contains rule by none.
		Criteria criteria = null;
		// For example, contains [a, b] gives *a* OR *b*, while not contains [a, b] gives both NOT
		// LIKE joined by AND. Other conditions pass the whole list as one value.
		for (Object item : like && list.size() > 1 ? list : Collections.singletonList(value))
		{
			// Like values are wrapped in asterisks, and the last argument is false for like
			// conditions and true for the rest.
			Criteria each = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), like ? "*" + item + "*" : item, comparator, !like);
			criteria = criteria == null ? each : comparator == QueryConstants.LIKE ? criteria.or(each) : criteria.and(each);
		}
		// Entities are compared by name; a field of the queried entity needs no subquery.
		if (field.getEntity().getName().equals(entity.getName()))
		{
			return criteria;
		}
		// The entity field named by the variable's first part, such as site in site.name, is kept
		// only if it refers to the field's entity. Otherwise any field of the entity referring to
		// that entity is used.
		Field link = entity.getFieldByName(variable.split("\\.")[0]);
		if (link == null || !field.getEntity().getName().equals(link.getRefEntityName()))
		{
			link = entity.getFieldReferring(field.getEntity());
		}
		// The subquery selects the ids of the other entity's records that meet the criterion. The
		// outer criterion keeps the rows whose link column holds one of those ids.
		SelectQuery records = new SelectQueryImpl(Table.getTable(field.getTableName()));
		records.addSelectColumn(Column.getColumn(field.getTableName(), field.getEntity().getIdColumn()));
		records.setCriteria(criteria);
		return new Criteria(Column.getColumn(entity.getTableName(), link.getColumnName()), new DerivedColumn(field.getEntity().getIdColumn(), records), QueryConstants.IN);
	}
}

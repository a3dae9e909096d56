// Stand-in for the outside persistence framework: a condition on columns, rendered as SQL with
// parameters, or matched against rows held in memory.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.adventnet.persistence.Row;

public class Criteria
{
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Column column, Object value, int comparator)
	{
		return or(new Criteria(column, value, comparator));
	}

	public Column getColumn()
	{
		return left != null ? left.getColumn() : column;
	}

	/** The table alias that the criteria names first. */
	public String getTableName()
	{
		return getColumn().getTableAlias();
	}

	private static List<Object> values(Object value)
	{
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection)
		{
			list.addAll((Collection<?>) value);
		}
		else if (value != null && value.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(value); i++)
			{
				list.add(Array.get(value, i));
			}
		}
		else
		{
			list.add(value);
		}
		return list;
	}

	private static String bind(Object value, List<Object> params)
	{
		if (params != null)
		{
			params.add(value);
			return "?";
		}
		if (value == null)
		{
			return "NULL";
		}
		if (value instanceof Number || value instanceof Boolean)
		{
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}

	public String toSQL(List<Object> params)
	{
		if (left != null)
		{
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		String col = column.toSQL(params);
		boolean text = !caseSensitive;
		if (value instanceof Column)
		{
			return col + " " + sqlOperator(comparator) + " " + ((Column) value).toSQL(params);
		}
		List<Object> list = values(value);
		boolean many = value != null && (value instanceof Collection || value.getClass().isArray());
		if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN || (many && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL)))
		{
			boolean not = comparator == QueryConstants.NOT_IN || comparator == QueryConstants.NOT_EQUAL;
			if (list.isEmpty())
			{
				return not ? "1 = 1" : "1 = 0";
			}
			StringBuilder sql = new StringBuilder(text ? "LOWER(CAST(" + col + " AS TEXT))" : col).append(not ? " NOT IN (" : " IN (");
			for (int i = 0; i < list.size(); i++)
			{
				Object item = list.get(i);
				sql.append(i == 0 ? "" : ", ").append(bind(text && item != null ? item.toString().toLowerCase() : item, params));
			}
			return sql.append(')').toString();
		}
		if (value == null && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL))
		{
			return col + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
		}
		if (comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE)
		{
			String pattern = value.toString().replace("*", "%");
			return "CAST(" + col + " AS TEXT)" + (comparator == QueryConstants.NOT_LIKE ? " NOT" : "") + (text ? " ILIKE " : " LIKE ") + bind(pattern, params);
		}
		if (text && value instanceof String)
		{
			return "LOWER(CAST(" + col + " AS TEXT)) " + sqlOperator(comparator) + " LOWER(" + bind(value, params) + ")";
		}
		return col + " " + sqlOperator(comparator) + " " + bind(value, params);
	}

	private static String sqlOperator(int comparator)
	{
		switch (comparator)
		{
			case QueryConstants.NOT_EQUAL: return "<>";
			case QueryConstants.GREATER_EQUAL: return ">=";
			case QueryConstants.GREATER_THAN: return ">";
			case QueryConstants.LESS_EQUAL: return "<=";
			case QueryConstants.LESS_THAN: return "<";
			case QueryConstants.IN: return "IN";
			case QueryConstants.NOT_IN: return "NOT IN";
			default: return "=";
		}
	}

	/** Whether a row held in memory meets the criteria; columns are matched by name. */
	public boolean matches(Row row)
	{
		if (left != null)
		{
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		boolean many = value != null && (value instanceof Collection || value.getClass().isArray());
		switch (comparator)
		{
			case QueryConstants.IN:
				return contains(values(value), actual);
			case QueryConstants.NOT_IN:
				return !contains(values(value), actual);
			case QueryConstants.EQUAL:
				return many ? contains(values(value), actual) : compare(actual, value) == 0;
			case QueryConstants.NOT_EQUAL:
				return many ? !contains(values(value), actual) : compare(actual, value) != 0;
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
				boolean like = actual != null && likeMatches(actual.toString(), value.toString());
				return comparator == QueryConstants.LIKE ? like : !like;
			default:
				if (actual == null || value == null)
				{
					return false;
				}
				int result = compare(actual, value);
				switch (comparator)
				{
					case QueryConstants.GREATER_EQUAL: return result >= 0;
					case QueryConstants.GREATER_THAN: return result > 0;
					case QueryConstants.LESS_EQUAL: return result <= 0;
					default: return result < 0;
				}
		}
	}

	private boolean likeMatches(String actual, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("[*%]", -1))
		{
			regex.append(regex.length() == 0 ? "" : ".*").append(java.util.regex.Pattern.quote(part));
		}
		int flags = java.util.regex.Pattern.DOTALL | (caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE);
		return java.util.regex.Pattern.compile(regex.toString(), flags).matcher(actual).matches();
	}

	private boolean contains(List<Object> list, Object actual)
	{
		for (Object item : list)
		{
			if (compare(actual, item) == 0)
			{
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private int compare(Object actual, Object expected)
	{
		if (actual == null || expected == null)
		{
			return actual == expected ? 0 : 1;
		}
		if (actual instanceof Number && expected instanceof Number)
		{
			return new java.math.BigDecimal(actual.toString()).compareTo(new java.math.BigDecimal(expected.toString()));
		}
		if (actual instanceof Comparable && actual.getClass() == expected.getClass() && !(actual instanceof String))
		{
			return ((Comparable) actual).compareTo(expected);
		}
		String a = actual.toString();
		String e = expected.toString();
		return caseSensitive ? a.compareTo(e) : a.compareToIgnoreCase(e);
	}

	@Override
	public String toString()
	{
		return toSQL(null);
	}
}

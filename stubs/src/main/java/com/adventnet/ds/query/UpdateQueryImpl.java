// Stand-in for the outside persistence framework: an UPDATE rendered as SQL with parameters.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String toSQL(List<Object> params)
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(' ').append(tableName).append(" SET ");
		for (Map.Entry<String, Object> entry : updateColumns.entrySet())
		{
			sql.append(entry.getKey()).append(" = ");
			if (entry.getValue() instanceof Column)
			{
				sql.append(((Column) entry.getValue()).toSQL(params));
			}
			else
			{
				params.add(entry.getValue());
				sql.append('?');
			}
			sql.append(", ");
		}
		sql.setLength(sql.length() - 2);
		if (criteria != null)
		{
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}

// Stand-in for the outside persistence framework: a SELECT rendered as SQL with parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	public List<Table> getTableList()
	{
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join join : joins)
		{
			tables.add(join.referencedTable);
		}
		return tables;
	}

	public String toSQL(List<Object> params)
	{
		StringBuilder sql = new StringBuilder("SELECT ");
		if (selectColumns.isEmpty())
		{
			for (Table table : getTableList())
			{
				sql.append(table.getTableAlias()).append(".*, ");
			}
		}
		for (Column column : selectColumns)
		{
			sql.append(column.toSQL(params));
			if (column.getColumnAlias() != null && !"*".equals(column.getColumnName()))
			{
				sql.append(" AS ").append(column.getColumnAlias());
			}
			sql.append(", ");
		}
		sql.setLength(sql.length() - 2);
		sql.append(" FROM ").append(baseTable.getTableName()).append(' ').append(baseTable.getTableAlias());
		for (Join join : joins)
		{
			sql.append(join.toSQL());
		}
		if (criteria != null)
		{
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}

	@Override
	public String toString()
	{
		return toSQL(null);
	}
}

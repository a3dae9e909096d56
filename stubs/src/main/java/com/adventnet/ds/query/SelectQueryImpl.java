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
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Range range;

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

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range)
	{
		this.range = range;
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
		for (int i = 0; i < sortColumns.size(); i++)
		{
			SortColumn sort = sortColumns.get(i);
			sql.append(i == 0 ? " ORDER BY " : ", ").append(sort.column.toSQL(params)).append(sort.ascending ? " ASC" : " DESC");
		}
		if (range != null)
		{
			sql.append(" LIMIT ").append(range.numberOfObjects).append(" OFFSET ").append(range.startIndex - 1);
		}
		return sql.toString();
	}

	@Override
	public String toString()
	{
		return toSQL(null);
	}
}

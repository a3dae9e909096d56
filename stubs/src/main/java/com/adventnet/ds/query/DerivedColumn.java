// Stand-in for the outside persistence framework: a column whose values come from a sub-query.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn extends Column
{
	private final SelectQuery subQuery;

	public DerivedColumn(String columnAlias, SelectQuery subQuery)
	{
		super(null, columnAlias);
		setColumnAlias(columnAlias);
		this.subQuery = subQuery;
	}

	@Override
	String toSQL(List<Object> params)
	{
		return "(" + ((SelectQueryImpl) subQuery).toSQL(params) + ")";
	}
}

// Stand-in for the outside SQL parse-tree library: GROUP BY.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class GroupByStatement
{
	private final Vector<SelectColumn> groupByItemList;

	public GroupByStatement(Vector<SelectColumn> groupByItemList)
	{
		this.groupByItemList = groupByItemList;
	}

	public Vector<SelectColumn> getGroupByItemList()
	{
		return groupByItemList;
	}

	@Override
	public String toString()
	{
		return "GROUP BY " + SelectColumn.join(groupByItemList, ", ");
	}
}

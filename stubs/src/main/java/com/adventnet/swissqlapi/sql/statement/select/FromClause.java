// Stand-in for the outside SQL parse-tree library: the FROM clause of a SELECT.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromClause
{
	private final Vector<Object> fromItemList = new Vector<>();

	public Vector<Object> getFromItemList()
	{
		return fromItemList;
	}

	@Override
	public String toString()
	{
		StringBuilder sql = new StringBuilder("FROM");
		for (Object item : fromItemList)
		{
			// items after the first are joined by their join clause, or listed after a comma
			boolean isJoined = item instanceof FromTable && ((FromTable) item).joinClause != null;
			sql.append(sql.length() == 4 || isJoined ? " " : ", ").append(item);
		}
		return sql.toString();
	}
}

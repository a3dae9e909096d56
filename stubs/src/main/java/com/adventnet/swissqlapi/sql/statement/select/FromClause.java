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
}

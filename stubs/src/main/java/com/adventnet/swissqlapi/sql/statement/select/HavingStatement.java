// Stand-in for the outside SQL parse-tree library: HAVING, its condition as one WhereExpression.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class HavingStatement
{
	private final Vector<WhereExpression> havingItems = new Vector<>();

	public HavingStatement(WhereExpression condition)
	{
		havingItems.add(condition);
	}

	public Vector<WhereExpression> getHavingItems()
	{
		return havingItems;
	}

	@Override
	public String toString()
	{
		return "HAVING " + SelectColumn.join(havingItems, " ");
	}
}

// Stand-in for the outside SQL parse-tree library: one side of a comparison, its parts as in SelectColumn.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereColumn
{
	private Vector<?> columnExpression;

	public Vector<?> getColumnExpression()
	{
		return columnExpression;
	}

	public void setColumnExpression(Vector<?> columnExpression)
	{
		this.columnExpression = columnExpression;
	}

	@Override
	public String toString()
	{
		return SelectColumn.join(columnExpression, " ");
	}
}

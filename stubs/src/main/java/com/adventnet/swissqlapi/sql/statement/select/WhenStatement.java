// Stand-in for the outside SQL parse-tree library: WHEN condition THEN value.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhenStatement
{
	private final WhereExpression whenCondition;
	private final SelectColumn thenStatement;

	public WhenStatement(WhereExpression whenCondition, SelectColumn thenStatement)
	{
		this.whenCondition = whenCondition;
		this.thenStatement = thenStatement;
	}

	public WhereExpression getWhenCondition()
	{
		return whenCondition;
	}

	public SelectColumn getThenStatement()
	{
		return thenStatement;
	}

	@Override
	public String toString()
	{
		return "WHEN " + whenCondition + " THEN " + thenStatement;
	}
}

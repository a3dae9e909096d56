// Stand-in for the outside SQL parse-tree library: one item of a FROM clause, with its join.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromTable
{
	/** The table's name as written, or a sub-query. */
	private Object tableName;
	private String aliasName;
	/** "LEFT JOIN" and the like, or null for the first item or one after a comma. */
	String joinClause;
	private String onOrUsingJoin;
	private Vector<WhereExpression> joinExpression;

	public Object getTableName()
	{
		return tableName;
	}

	public void setTableName(Object tableName)
	{
		this.tableName = tableName;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public void setAliasName(String aliasName)
	{
		this.aliasName = aliasName;
	}

	public void setJoinClause(String joinClause)
	{
		this.joinClause = joinClause;
	}

	public void setOnOrUsingJoin(String onOrUsingJoin)
	{
		this.onOrUsingJoin = onOrUsingJoin;
	}

	public Vector<WhereExpression> getJoinExpression()
	{
		return joinExpression;
	}

	public void setJoinExpression(Vector<WhereExpression> joinExpression)
	{
		this.joinExpression = joinExpression;
	}

	@Override
	public String toString()
	{
		return (joinClause == null ? "" : joinClause + " ") + (tableName instanceof SelectQueryStatement ? "(" + tableName + ")" : tableName)
			+ (aliasName == null ? "" : " " + aliasName) + (onOrUsingJoin == null ? "" : " " + onOrUsingJoin + " " + SelectColumn.join(joinExpression, " "));
	}
}

// Stand-in for the outside SQL parse-tree library: UNION (or INTERSECT, EXCEPT) and the statement after it.
package com.adventnet.swissqlapi.sql.statement.select;

public class SetOperatorClause
{
	private final String setClause;
	private final SelectQueryStatement selectQueryStatement;

	public SetOperatorClause(String setClause, SelectQueryStatement selectQueryStatement)
	{
		this.setClause = setClause;
		this.selectQueryStatement = selectQueryStatement;
	}

	public SelectQueryStatement getSelectQueryStatement()
	{
		return selectQueryStatement;
	}

	@Override
	public String toString()
	{
		return setClause + " " + selectQueryStatement;
	}
}

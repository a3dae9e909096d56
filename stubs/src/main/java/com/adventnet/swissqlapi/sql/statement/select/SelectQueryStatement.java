// Stand-in for the outside SQL parse-tree library: a parsed SELECT, which prints back as SQL.
package com.adventnet.swissqlapi.sql.statement.select;

public class SelectQueryStatement
{
	private final SelectStatement selectStatement;
	private final FromClause fromClause;
	private final WhereExpression whereExpression;
	private final GroupByStatement groupByStatement;
	private final HavingStatement havingStatement;
	private OrderByStatement orderByStatement;
	private SetOperatorClause setOperatorClause;
	/** LIMIT and OFFSET as written, or empty. */
	private String limitClause = "";

	public SelectQueryStatement(SelectStatement selectStatement, FromClause fromClause, WhereExpression whereExpression, GroupByStatement groupByStatement, HavingStatement havingStatement)
	{
		this.selectStatement = selectStatement;
		this.fromClause = fromClause;
		this.whereExpression = whereExpression;
		this.groupByStatement = groupByStatement;
		this.havingStatement = havingStatement;
	}

	public SelectStatement getSelectStatement()
	{
		return selectStatement;
	}

	public FromClause getFromClause()
	{
		return fromClause;
	}

	public WhereExpression getWhereExpression()
	{
		return whereExpression;
	}

	public GroupByStatement getGroupByStatement()
	{
		return groupByStatement;
	}

	public HavingStatement getHavingStatement()
	{
		return havingStatement;
	}

	public OrderByStatement getOrderByStatement()
	{
		return orderByStatement;
	}

	public SetOperatorClause getSetOperatorClause()
	{
		return setOperatorClause;
	}

	/** ORDER BY, LIMIT and OFFSET; of a UNION they stand on its last statement. */
	public void setOrderByAndLimit(OrderByStatement orderByStatement, String limitClause)
	{
		this.orderByStatement = orderByStatement;
		this.limitClause = limitClause;
	}

	public void setSetOperatorClause(SetOperatorClause setOperatorClause)
	{
		this.setOperatorClause = setOperatorClause;
	}

	@Override
	public String toString()
	{
		StringBuilder sql = new StringBuilder(selectStatement.toString());
		append(sql, "", fromClause);
		append(sql, "WHERE ", whereExpression);
		append(sql, "", groupByStatement);
		append(sql, "", havingStatement);
		append(sql, "", setOperatorClause);
		append(sql, "", orderByStatement);
		return sql.append(limitClause).toString();
	}

	private static void append(StringBuilder sql, String keyword, Object clause)
	{
		if (clause != null)
		{
			sql.append(' ').append(keyword).append(clause);
		}
	}
}

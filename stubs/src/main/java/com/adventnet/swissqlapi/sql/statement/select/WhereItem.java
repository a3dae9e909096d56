// Stand-in for the outside SQL parse-tree library: one comparison, "left operator right" or
// "left operator (sub-query)"; a lone expression has only its left side.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WhereItem
{
	private WhereColumn leftWhereExp;
	private String operator;
	private WhereColumn rightWhereExp;
	private SelectQueryStatement rightWhereSubQuery;

	public WhereColumn getLeftWhereExp()
	{
		return leftWhereExp;
	}

	public void setLeftWhereExp(WhereColumn leftWhereExp)
	{
		this.leftWhereExp = leftWhereExp;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	public WhereColumn getRightWhereExp()
	{
		return rightWhereExp;
	}

	public void setRightWhereExp(WhereColumn rightWhereExp)
	{
		this.rightWhereExp = rightWhereExp;
	}

	public SelectQueryStatement getRightWhereSubQuery()
	{
		return rightWhereSubQuery;
	}

	public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery)
	{
		this.rightWhereSubQuery = rightWhereSubQuery;
	}

	@Override
	public String toString()
	{
		String subQuery = rightWhereSubQuery == null ? null : "(" + rightWhereSubQuery + ")";
		return Stream.of(leftWhereExp, operator, rightWhereExp, subQuery).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(" "));
	}
}

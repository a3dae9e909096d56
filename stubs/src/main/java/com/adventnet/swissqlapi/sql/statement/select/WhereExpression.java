// Stand-in for the outside SQL parse-tree library: a condition, its items joined by AND or OR.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereExpression
{
	private Vector<WhereItem> whereItems = new Vector<>();
	/** The AND or OR between item i and item i + 1. */
	private final Vector<String> operators = new Vector<>();

	public Vector<WhereItem> getWhereItems()
	{
		return whereItems;
	}

	public void setWhereItem(Vector<WhereItem> whereItems)
	{
		this.whereItems = whereItems;
	}

	/** Appends the other condition's items after this one's, joined by the operator. */
	public void add(String operator, WhereExpression other)
	{
		operators.add(operator);
		operators.addAll(other.operators);
		whereItems.addAll(other.whereItems);
	}

	@Override
	public String toString()
	{
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < whereItems.size(); i++)
		{
			sql.append(i == 0 ? "" : " " + operators.get(i - 1) + " ").append(whereItems.get(i));
		}
		return sql.toString();
	}
}

// Stand-in for the outside SQL parse-tree library: ORDER BY.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class OrderByStatement
{
	private final Vector<OrderItem> orderItemList;

	public OrderByStatement(Vector<OrderItem> orderItemList)
	{
		this.orderItemList = orderItemList;
	}

	public Vector<OrderItem> getOrderItemList()
	{
		return orderItemList;
	}

	@Override
	public String toString()
	{
		return "ORDER BY " + SelectColumn.join(orderItemList, ", ");
	}
}

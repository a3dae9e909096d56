// Stand-in for the outside SQL parse-tree library: one ORDER BY item and its direction.
package com.adventnet.swissqlapi.sql.statement.select;

public class OrderItem
{
	private final SelectColumn orderSpecifier;
	/** ASC or DESC as written, or null. */
	private final String order;

	public OrderItem(SelectColumn orderSpecifier, String order)
	{
		this.orderSpecifier = orderSpecifier;
		this.order = order;
	}

	public SelectColumn getOrderSpecifier()
	{
		return orderSpecifier;
	}

	@Override
	public String toString()
	{
		return orderSpecifier + (order == null ? "" : " " + order);
	}
}

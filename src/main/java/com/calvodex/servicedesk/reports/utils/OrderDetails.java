/*
 * Holds a report's sort choice, which cannot change once built. Both values may be null, because
 * the constructor checks neither.
 */
package com.calvodex.servicedesk.reports.utils;

/** A sort column of a report (-1: none) and its direction. */
public class OrderDetails
{
	private final Object columnId;
	private final Boolean ascending;

	public OrderDetails(Object columnId, Boolean ascending)
	{
		this.columnId = columnId;
		this.ascending = ascending;
	}

	public Object getColumnId()
	{
		return columnId;
	}

	public Boolean isAscending()
	{
		return ascending;
	}
}

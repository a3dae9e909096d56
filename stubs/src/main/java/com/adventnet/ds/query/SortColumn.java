// Stand-in for the outside persistence framework: a column a SELECT is ordered by.
package com.adventnet.ds.query;

public class SortColumn
{
	final Column column;
	final boolean ascending;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}
}

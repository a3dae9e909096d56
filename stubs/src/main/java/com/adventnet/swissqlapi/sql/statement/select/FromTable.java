// Stand-in for the outside SQL parse-tree library: one item of a FROM clause.
package com.adventnet.swissqlapi.sql.statement.select;

public class FromTable
{
	private final Object tableName;

	public FromTable(Object tableName)
	{
		this.tableName = tableName;
	}

	/** The table's name as written, or the sub-query where the item is one. */
	public Object getTableName()
	{
		return tableName;
	}
}

// Stand-in for the outside SQL parse-tree library: a column, qualified by a table or alias or not.
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn
{
	private String tableName;
	private String columnName;

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	@Override
	public String toString()
	{
		return tableName == null ? columnName : tableName + "." + columnName;
	}
}

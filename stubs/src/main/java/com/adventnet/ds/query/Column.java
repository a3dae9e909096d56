// Stand-in for the outside persistence framework: a column of a query ("*" for all columns of a table).
package com.adventnet.ds.query;

public class Column
{
	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private String function;

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	/** The maximum of the column, as an aggregate of the query. */
	public Column maximum()
	{
		Column column = new Column(tableAlias, columnName);
		column.function = "MAX";
		return column;
	}

	/** The number of rows, as an aggregate of the query. */
	public Column count()
	{
		Column column = new Column(tableAlias, columnName);
		column.function = "COUNT";
		return column;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	/** The column as SQL: qualified by its table alias where it has one. */
	String toSQL(java.util.List<Object> params)
	{
		String sql = tableAlias == null ? columnName : tableAlias + "." + columnName;
		return function == null ? sql : function + "(" + sql + ")";
	}
}

// Stand-in for the outside persistence framework: a join of two tables on pairs of columns.
package com.adventnet.ds.query;

public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	final Table baseTable;
	final Table referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	String toSQL()
	{
		StringBuilder sql = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
		sql.append(referencedTable.getTableName()).append(' ').append(referencedTable.getTableAlias()).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++)
		{
			sql.append(i == 0 ? "" : " AND ").append(baseTable.getTableAlias()).append('.').append(baseColumns[i])
					.append(" = ").append(referencedTable.getTableAlias()).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}

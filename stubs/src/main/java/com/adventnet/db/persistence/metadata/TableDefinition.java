// Stand-in for the outside persistence framework: a table's columns and primary key, read from the
// database catalog. A single BIGINT key column takes its values from the sequence.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition
{
	private final String tableName;
	private final List<ColumnDefinition> columnList;
	private final PrimaryKeyDefinition primaryKey;

	public TableDefinition(String tableName, List<ColumnDefinition> columnList, PrimaryKeyDefinition primaryKey)
	{
		this.tableName = tableName;
		this.columnList = columnList;
		this.primaryKey = primaryKey;
		if (primaryKey != null && primaryKey.getColumnList().size() == 1)
		{
			ColumnDefinition key = getColumnDefinitionByName(primaryKey.getColumnList().get(0));
			if (key != null && "bigint".equals(key.getDataType()))
			{
				key.setUniqueValueGeneration(new UniqueValueGeneration(tableName.toLowerCase() + "." + key.getColumnName()));
			}
		}
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<ColumnDefinition> getColumnList()
	{
		return columnList;
	}

	public int columnCount()
	{
		return columnList.size();
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		for (ColumnDefinition column : columnList)
		{
			if (column.getColumnName().equalsIgnoreCase(columnName))
			{
				return column;
			}
		}
		return null;
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}
}

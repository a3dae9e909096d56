// Stand-in for the outside persistence framework: one column of a table, as the database catalog has it.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition
{
	private final String columnName;
	private final String dataType;
	private final boolean nullable;
	private final Object defaultValue;
	private UniqueValueGeneration uniqueValueGeneration;

	public ColumnDefinition(String columnName, String dataType, boolean nullable, Object defaultValue)
	{
		this.columnName = columnName;
		this.dataType = dataType;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public Object defaultValue()
	{
		return defaultValue;
	}

	/** The generator of a key column that takes its values from the sequence, else null. */
	public UniqueValueGeneration getUniqueValueGeneration()
	{
		return uniqueValueGeneration;
	}

	void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration)
	{
		this.uniqueValueGeneration = uniqueValueGeneration;
	}
}

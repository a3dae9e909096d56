// Stand-in for the outside persistence framework: one row of a table, columns looked up by name
// in any case, with the values it was read with kept beside the changed ones. A new row's key that
// takes its values from the sequence gets its value when it is first read, so that other rows can
// refer to the row before it is added.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class Row implements Cloneable
{
	private final String tableName;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	private HashMap<String, Object> originalValues = new HashMap<>();
	private List<String> columns = new ArrayList<>();

	public Row(String tableName)
	{
		this.tableName = tableName;
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		if (definition != null)
		{
			for (ColumnDefinition column : definition.getColumnList())
			{
				columns.add(column.getColumnName().toUpperCase());
			}
		}
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(String columnName)
	{
		String key = columnName.toUpperCase();
		if (values.get(key) == null && originalValues.isEmpty())
		{
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
			ColumnDefinition column = definition == null ? null : definition.getColumnDefinitionByName(key);
			if (column != null && column.getUniqueValueGeneration() != null)
			{
				setGeneratedValue(key);
			}
		}
		return values.get(key);
	}

	/** Gives the key column the next value of the sequence. */
	void setGeneratedValue(String columnName)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery("SELECT nextval('persistence_seq')"))
		{
			rs.next();
			set(columnName, rs.getLong(1));
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Long getLong(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}

	public Long getLong(int columnIndex)
	{
		return getLong(columns.get(columnIndex - 1));
	}

	public String getString(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public String getString(int columnIndex)
	{
		return getString(columns.get(columnIndex - 1));
	}

	public Boolean getBoolean(String columnName)
	{
		Object value = get(columnName);
		return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	public void set(String columnName, Object value)
	{
		String key = columnName.toUpperCase();
		values.put(key, value);
		if (!columns.contains(key))
		{
			columns.add(key);
		}
	}

	public Object getOriginalValue(String columnName)
	{
		return originalValues.get(columnName.toUpperCase());
	}

	/** The columns whose values differ from the ones the row was read with. */
	public List<String> getChangedColumns()
	{
		List<String> changed = new ArrayList<>();
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			if (!originalValues.containsKey(entry.getKey()) || !java.util.Objects.equals(originalValues.get(entry.getKey()), entry.getValue()))
			{
				changed.add(entry.getKey());
			}
		}
		return changed;
	}

	/** Marks the current values as the ones stored in the database. */
	public void markStored()
	{
		originalValues = new HashMap<>(values);
	}

	public Map<String, Object> getValues()
	{
		return values;
	}

	@Override
	public Row clone()
	{
		try
		{
			Row row = (Row) super.clone();
			row.values = new LinkedHashMap<>(values);
			row.originalValues = new HashMap<>(originalValues);
			row.columns = new ArrayList<>(columns);
			return row;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}
}

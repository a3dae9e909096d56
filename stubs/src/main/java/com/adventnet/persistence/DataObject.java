// Stand-in for the outside persistence framework: rows grouped by table, with the rows added and
// changed since they were read tracked until DataAccess writes them.
package com.adventnet.persistence;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Table;

public class DataObject implements Cloneable
{
	private LinkedHashMap<String, List<Row>> rows = new LinkedHashMap<>();
	private LinkedHashMap<String, String> tableNames = new LinkedHashMap<>();
	private Map<Row, Integer> operations = new IdentityHashMap<>();

	private List<Row> tableRows(String tableName, boolean create)
	{
		String key = tableName.toLowerCase();
		if (create && !rows.containsKey(key))
		{
			rows.put(key, new ArrayList<>());
			tableNames.put(key, tableName);
		}
		return rows.getOrDefault(key, Collections.emptyList());
	}

	public void addRow(Row row)
	{
		tableRows(row.getTableName(), true).add(row);
		operations.put(row, OperationInfo.INSERT);
	}

	public void updateRow(Row row)
	{
		List<Row> list = tableRows(row.getTableName(), true);
		if (list.stream().noneMatch(r -> r == row))
		{
			list.add(row);
		}
		operations.putIfAbsent(row, OperationInfo.UPDATE);
	}

	/** Keeps a row read from the database: no write is pending for it. */
	void addStoredRow(Row row)
	{
		row.markStored();
		tableRows(row.getTableName(), true).add(row);
	}

	Map<Row, Integer> getPendingRows()
	{
		return operations;
	}

	/** After a write: every row now stands as stored. */
	void clearOperations()
	{
		for (Row row : operations.keySet())
		{
			row.markStored();
		}
		operations = new IdentityHashMap<>();
	}

	public List<OperationInfo> getOperations()
	{
		List<OperationInfo> list = new ArrayList<>();
		for (Map.Entry<Row, Integer> entry : operations.entrySet())
		{
			list.add(new OperationInfo(entry.getValue(), Collections.singletonList(entry.getKey().getTableName()), null));
		}
		return list;
	}

	public boolean isEmpty()
	{
		return rows.values().stream().allMatch(List::isEmpty);
	}

	public boolean containsTable(String tableName)
	{
		return !tableRows(tableName, false).isEmpty();
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		rows.forEach((key, list) -> {
			if (!list.isEmpty())
			{
				names.add(tableNames.get(key));
			}
		});
		return names;
	}

	public int size(String tableName)
	{
		return containsTable(tableName) ? tableRows(tableName, false).size() : -1;
	}

	private List<Row> getRowList(String tableName, Criteria criteria)
	{
		List<Row> list = new ArrayList<>();
		for (Row row : tableRows(tableName, false))
		{
			if (criteria == null || criteria.matches(row))
			{
				list.add(row);
			}
		}
		return list;
	}

	public Iterator<Row> getRows(String tableName)
	{
		return getRowList(tableName, null).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		return getRowList(tableName, criteria).iterator();
	}

	public Row getRow(String tableName)
	{
		return getRow(tableName, null);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		List<Row> list = getRowList(tableName, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	public Row getFirstRow(String tableName) throws DataAccessException
	{
		Row row = getRow(tableName);
		if (row == null)
		{
			throw new DataAccessException("No rows of table " + tableName + " in the DataObject");
		}
		return row;
	}

	public Object getFirstValue(String tableName, String columnName) throws DataAccessException
	{
		return getFirstRow(tableName).get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException
	{
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public Iterator<Object> get(String tableName, String columnName)
	{
		List<Object> values = new ArrayList<>();
		for (Row row : tableRows(tableName, false))
		{
			values.add(row.get(columnName));
		}
		return values.iterator();
	}

	/** The rows of the table that meet the criteria, in a DataObject of their own. */
	public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException
	{
		DataObject dataObject = new WritableDataObject();
		for (Row row : getRowList(tableName, criteria))
		{
			dataObject.addStoredRow(row);
		}
		return dataObject;
	}

	/** The given row and the rows of the named tables, in a DataObject of their own. */
	public DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException
	{
		DataObject dataObject = new WritableDataObject();
		dataObject.addStoredRow(row);
		for (String tableName : tableNames)
		{
			if (!tableName.equalsIgnoreCase(row.getTableName()))
			{
				for (Row other : tableRows(tableName, false))
				{
					dataObject.addStoredRow(other);
				}
			}
		}
		return dataObject;
	}

	/**
	 * Reads every row of a result into rows of the tables its columns come from. A table's row is
	 * left out where all its values are null (the missing side of an outer join), and a row read
	 * twice (the repeated side of a join) is kept once.
	 */
	void readRows(ResultSet resultSet, List<Table> queryTables) throws SQLException
	{
		ResultSetMetaData metaData = resultSet.getMetaData();
		int count = metaData.getColumnCount();
		Map<String, String> names = new LinkedHashMap<>();
		for (Table table : queryTables == null ? Collections.<Table>emptyList() : queryTables)
		{
			names.put(table.getTableName().toLowerCase(), table.getTableName());
		}
		Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
		while (resultSet.next())
		{
			Map<String, Row> current = new LinkedHashMap<>();
			for (int i = 1; i <= count; i++)
			{
				String table = metaData.getTableName(i);
				table = table == null || table.isEmpty() ? (queryTables == null || queryTables.isEmpty() ? "Result" : queryTables.get(0).getTableName()) : names.getOrDefault(table.toLowerCase(), table);
				current.computeIfAbsent(table, Row::new).set(metaData.getColumnLabel(i), resultSet.getObject(i));
			}
			for (Row row : current.values())
			{
				if (row.getValues().values().stream().allMatch(v -> v == null))
				{
					continue;
				}
				TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
				List<Object> key = new ArrayList<>();
				for (String column : definition == null || definition.getPrimaryKey() == null ? row.getValues().keySet() : definition.getPrimaryKey().getColumnList())
				{
					key.add(row.get(column));
				}
				if (seen.computeIfAbsent(row.getTableName().toLowerCase(), t -> new java.util.HashSet<>()).add(key))
				{
					addStoredRow(row);
				}
			}
		}
	}

	@Override
	public DataObject clone()
	{
		try
		{
			DataObject copy = (DataObject) super.clone();
			copy.rows = new LinkedHashMap<>();
			copy.tableNames = new LinkedHashMap<>(tableNames);
			copy.operations = new IdentityHashMap<>();
			Map<Row, Row> copies = new IdentityHashMap<>();
			rows.forEach((key, list) -> {
				List<Row> copied = new ArrayList<>();
				for (Row row : list)
				{
					Row rowCopy = row.clone();
					copies.put(row, rowCopy);
					copied.add(rowCopy);
				}
				copy.rows.put(key, copied);
			});
			operations.forEach((row, op) -> copy.operations.put(copies.get(row), op));
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return rows.toString();
	}
}

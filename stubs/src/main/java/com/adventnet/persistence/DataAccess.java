// Stand-in for the outside persistence framework: reads DataObjects with queries and writes their
// added and changed rows in one transaction, deletes rows by criteria, then publishes what it did
// on "PersistenceTopic"; creates tables and adds columns at run time.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.message.Messenger;

public class DataAccess
{
	public static final String TOPIC = "PersistenceTopic";

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery())
		{
			WritableDataObject dataObject = new WritableDataObject();
			dataObject.readRows(rs, query.getTableList());
			return dataObject;
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException
	{
		return update(dataObject);
	}

	/** Writes every pending row of the DataObject: inserts, and updates of the changed columns. */
	public static DataObject update(DataObject dataObject) throws DataAccessException
	{
		List<String> tables = new ArrayList<>();
		int operation = 0;
		try (Connection conn = RelationalAPI.getInstance().getConnection())
		{
			conn.setAutoCommit(false);
			try
			{
				for (Map.Entry<Row, Integer> entry : dataObject.getPendingRows().entrySet())
				{
					Row row = entry.getKey();
					if (entry.getValue() == OperationInfo.INSERT)
					{
						insert(conn, row);
					}
					else
					{
						updateRow(conn, row);
					}
					tables.add(row.getTableName());
					operation = operation == 0 || operation == entry.getValue() ? entry.getValue() : OperationInfo.UPDATE;
				}
				conn.commit();
			}
			catch (SQLException e)
			{
				conn.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
		if (!tables.isEmpty())
		{
			DataObject published = dataObject.clone();
			dataObject.clearOperations();
			Messenger.publish(TOPIC, new OperationInfo(operation, new ArrayList<>(new LinkedHashSet<>(tables)), published));
		}
		return dataObject;
	}

	public static int update(UpdateQuery query) throws DataAccessException
	{
		List<Object> params = new ArrayList<>();
		return write(query.getTableName(), query.toSQL(params), params, OperationInfo.UPDATE);
	}

	public static int delete(Criteria criteria) throws DataAccessException
	{
		String tableName = criteria.getTableName();
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + tableName + " " + tableName + " WHERE " + criteria.toSQL(params);
		return write(tableName, sql, params, OperationInfo.DELETE);
	}

	/** Creates the table (its columns of catalog data types, and its primary key) where it is missing. */
	public static void createTable(TableDefinition definition) throws DataAccessException
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(definition.getTableName()).append(" (");
		for (ColumnDefinition column : definition.getColumnList())
		{
			sql.append(column.getColumnName()).append(' ').append(column.getDataType()).append(column.isNullable() ? ", " : " NOT NULL, ");
		}
		sql.append("PRIMARY KEY (").append(String.join(", ", definition.getPrimaryKey().getColumnList())).append("))");
		ddl(definition.getTableName(), sql.toString());
	}

	/** Adds the column (of a catalog data type) to the table. */
	public static void addColumn(String tableName, ColumnDefinition column) throws DataAccessException
	{
		ddl(tableName, "ALTER TABLE " + tableName + " ADD COLUMN " + column.getColumnName() + " " + column.getDataType() + (column.isNullable() ? "" : " NOT NULL"));
	}

	/** Drops the table where it exists. */
	public static void dropTable(String tableName) throws DataAccessException
	{
		ddl(tableName, "DROP TABLE IF EXISTS " + tableName);
	}

	private static void ddl(String tableName, String sql) throws DataAccessException
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement())
		{
			statement.execute(sql);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		}
		finally
		{
			MetaDataUtil.removeTableDefinition(tableName);
		}
	}

	private static int write(String tableName, String sql, List<Object> params, int operation) throws DataAccessException
	{
		int count;
		try (Connection conn = RelationalAPI.getInstance().getConnection())
		{
			count = execute(conn, sql, params);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		}
		Messenger.publish(TOPIC, new OperationInfo(operation, List.of(tableName), null));
		return count;
	}

	private static void insert(Connection conn, Row row) throws SQLException
	{
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		if (definition != null)
		{
			for (ColumnDefinition column : definition.getColumnList())
			{
				if (column.getUniqueValueGeneration() != null && row.get(column.getColumnName()) == null)
				{
					row.setGeneratedValue(column.getColumnName());
				}
			}
		}
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet())
		{
			if (entry.getValue() != null)
			{
				columns.append(columns.length() == 0 ? "" : ", ").append(entry.getKey());
				marks.append(marks.length() == 0 ? "?" : ", ?");
				params.add(entry.getValue());
			}
		}
		execute(conn, "INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")", params);
	}

	private static void updateRow(Connection conn, Row row) throws SQLException
	{
		List<String> changed = row.getChangedColumns();
		if (changed.isEmpty())
		{
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
		List<Object> params = new ArrayList<>();
		for (String column : changed)
		{
			sql.append(params.isEmpty() ? "" : ", ").append(column).append(" = ?");
			params.add(row.get(column));
		}
		sql.append(" WHERE ").append(keyCondition(row, params));
		execute(conn, sql.toString(), params);
	}

	/** The row's primary key as a condition, with the values it was read with. */
	private static String keyCondition(Row row, List<Object> params) throws SQLException
	{
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		if (definition == null || definition.getPrimaryKey() == null)
		{
			throw new SQLException("Table " + row.getTableName() + " has no primary key");
		}
		StringBuilder condition = new StringBuilder();
		for (String column : definition.getPrimaryKey().getColumnList())
		{
			Object value = row.getOriginalValue(column) != null ? row.getOriginalValue(column) : row.get(column);
			condition.append(condition.length() == 0 ? "" : " AND ").append(column).append(" = ?");
			params.add(value);
		}
		return condition.toString();
	}

	private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
		{
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private static int execute(Connection conn, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement ps = prepare(conn, sql, params))
		{
			return ps.executeUpdate();
		}
	}
}

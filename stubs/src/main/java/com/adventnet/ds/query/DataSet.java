// Stand-in for the outside persistence framework: a result set read row by row, closed with its statement.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable
{
	private final ResultSet resultSet;
	private final Statement statement;

	public DataSet(ResultSet resultSet, Statement statement)
	{
		this.resultSet = resultSet;
		this.statement = statement;
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public Object getValue(String columnName) throws SQLException
	{
		return resultSet.getObject(columnName);
	}

	public Object getValue(int columnIndex) throws SQLException
	{
		return resultSet.getObject(columnIndex);
	}

	public String getAsString(int columnIndex) throws SQLException
	{
		return resultSet.getString(columnIndex);
	}

	public Boolean getAsBoolean(int columnIndex) throws SQLException
	{
		boolean value = resultSet.getBoolean(columnIndex);
		return resultSet.wasNull() ? null : value;
	}

	public ResultSet getResultSet()
	{
		return resultSet;
	}

	public void close() throws SQLException
	{
		resultSet.close();
		if (statement != null)
		{
			statement.close();
		}
	}
}

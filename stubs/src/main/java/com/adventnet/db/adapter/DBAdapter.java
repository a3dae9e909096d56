// Stand-in for the outside persistence framework: the adapter of the database in use (PostgreSQL).
package com.adventnet.db.adapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBAdapter
{
	public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException
	{
		ResultSet resultSet = statement.executeQuery(sql);
		return (ResultSetAdapter) Proxy.newProxyInstance(ResultSetAdapter.class.getClassLoader(), new Class<?>[] {ResultSetAdapter.class}, (proxy, method, args) -> {
			try
			{
				return method.invoke(resultSet, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
	}
}

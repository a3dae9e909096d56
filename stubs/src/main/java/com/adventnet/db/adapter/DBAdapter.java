// Stand-in for the outside persistence framework: the adapter of the database in use (PostgreSQL).
package com.adventnet.db.adapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBAdapter
{
	private final Properties dbProps = new Properties();

	/** The settings of the database in use: DBName, the name of the database. */
	public Properties getDBProps()
	{
		return dbProps;
	}

	/** Whether the database is one shipped inside the server home: never, the PostgreSQL in use is the machine's own. */
	public boolean isBundledDB()
	{
		return false;
	}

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

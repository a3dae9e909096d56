// Stand-in for the outside persistence framework: JDBC connections to PostgreSQL and queries run on them.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private final DBAdapter dbAdapter = new DBAdapter();
	private volatile String url;
	private volatile Properties connectionProps;

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	/** Points every later connection at the database; strings are sent untyped so PostgreSQL casts them. */
	public void initialize(String url, String userName, String password)
	{
		Properties props = new Properties();
		props.setProperty("user", userName);
		props.setProperty("password", password == null ? "" : password);
		props.setProperty("stringtype", "unspecified");
		this.connectionProps = props;
		this.url = url;
		dbAdapter.getDBProps().setProperty("DBName", url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", ""));
	}

	public boolean isInitialized()
	{
		return url != null;
	}

	public Connection getConnection() throws SQLException
	{
		if (url == null)
		{
			throw new SQLException("Persistence is not initialized");
		}
		return DriverManager.getConnection(url, connectionProps);
	}

	public DBAdapter getDBAdapter()
	{
		return dbAdapter;
	}

	public String getSelectSQL(Query query)
	{
		return query.toSQL(null);
	}

	public DataSet executeQuery(Query query, Connection conn) throws SQLException, QueryConstructionException
	{
		List<Object> params = new ArrayList<>();
		PreparedStatement ps = conn.prepareStatement(query.toSQL(params));
		for (int i = 0; i < params.size(); i++)
		{
			ps.setObject(i + 1, params.get(i));
		}
		return new DataSet(ps.executeQuery(), ps);
	}

	public DataSet executeQuery(String sql, Connection conn) throws SQLException
	{
		Statement statement = conn.createStatement();
		return new DataSet(statement.executeQuery(sql), statement);
	}

	/** The SQL with its ? placeholders bound to the values, in order. */
	public DataSet executeQuery(Connection conn, String sql, Object[] values) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
		{
			ps.setObject(i + 1, values[i]);
		}
		return new DataSet(ps.executeQuery(), ps);
	}

	public DataSet executeQuery(PreparedStatement ps, Query query) throws SQLException
	{
		return new DataSet(ps.executeQuery(), ps);
	}

	public DataSet executeReadOnlyQuery(String sql, Connection conn) throws SQLException
	{
		setReadOnly(conn);
		return executeQuery(sql, conn);
	}

	public DataSet executeReadOnlyQuery(Query query, Connection conn) throws SQLException, QueryConstructionException
	{
		setReadOnly(conn);
		return executeQuery(query, conn);
	}

	private static void setReadOnly(Connection conn) throws SQLException
	{
		try (Statement statement = conn.createStatement())
		{
			statement.execute("SET SESSION CHARACTERISTICS AS TRANSACTION READ ONLY");
		}
	}
}

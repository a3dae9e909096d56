package com.adventnet.servicedesk.tools;

import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;

/**
 * The database server in use.
 */
public class ConnectionUtil
{
	/** "postgres", "mssql", or the lower-case product name of another database server. */
	public static String getActiveDBServer() throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			String product = connection.getMetaData().getDatabaseProductName();
			return "PostgreSQL".equals(product) ? "postgres" : "Microsoft SQL Server".equals(product) ? "mssql" : product.toLowerCase();
		}
	}
}

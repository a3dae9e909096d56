/*
 * Identifies the configured database server from its JDBC url, gives access to the persistence
 * layer's adapter, and stops the bundled database when a tool asks for it. stopDBServer is a
 * public static flag that the tool sets before it calls shutDownDB.
 */
package com.adventnet.servicedesk.tools;

import java.util.Properties;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The database server in use.
 */
public class ConnectionUtil
{
	/** Whether shutDownDB is to stop the database server, which a tool sets when it is done. */
	public static boolean stopDBServer = false;

	/**
	 * "postgres", "mssql", or the JDBC name of another database server, from the configured url (the
	 * system property db.url, else database_params.conf), so it is known before the database is reached.
	 */
	public static String getActiveDBServer() throws Exception
	{
		Properties props = PersistenceInitializer.getDBProps(SDDataManager.getInstance().getConfDir() + "database_params.conf");
		String server = System.getProperty("db.url", props.getProperty("url")).split(":")[1];
		return "postgresql".equals(server) ? "postgres" : "sqlserver".equals(server) ? "mssql" : server;
	}

	/** The adapter of the database server ("postgres" is the one in use). */
	public static DBAdapter getDBAdapter(String dbServer)
	{
		return RelationalAPI.getInstance().getDBAdapter();
	}

	/** Stops the database server where stopDBServer is set and the server is the one shipped with the program. */
	public static void shutDownDB() throws Exception
	{
		// The flag is tested first, so the adapter is consulted only when a tool has asked for the
		// stop. A database that is not bundled is never stopped.
		if (stopDBServer && RelationalAPI.getInstance().getDBAdapter().isBundledDB())
		{
			PersistenceInitializer.stopDB();
		}
	}
}

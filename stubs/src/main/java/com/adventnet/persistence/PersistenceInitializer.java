// Stand-in for the outside persistence framework's start: reads the database settings, creates the
// database where it is missing, applies the schema, points the connections at it and loads the
// seed data of data.xml into the tables still empty.
package com.adventnet.persistence;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.xml.XmlDataPopulator;

public class PersistenceInitializer
{
	private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
	private static String dbParamsFilePath;

	/**
	 * The settings come from database_params.conf in confDir; the system property db.url, where
	 * set, takes the place of its url.
	 */
	public static synchronized void initializeDB(String confDir) throws Exception
	{
		dbParamsFilePath = new File(confDir, "database_params.conf").getPath();
		Properties dbProps = getDBProps(dbParamsFilePath);
		String url = System.getProperty("db.url", dbProps.getProperty("url"));
		String userName = dbProps.getProperty("username");
		String password = dbProps.getProperty("password", "");
		String dbName = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", "");
		try (Connection conn = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres", userName, password))
		{
			boolean exists;
			try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
			{
				ps.setString(1, dbName);
				try (ResultSet rs = ps.executeQuery())
				{
					exists = rs.next();
				}
			}
			if (!exists)
			{
				try (Statement statement = conn.createStatement())
				{
					statement.execute("CREATE DATABASE \"" + dbName.replace("\"", "") + "\"");
				}
				LOGGER.info("Created database " + dbName);
			}
		}
		RelationalAPI.getInstance().initialize(url, userName, password);
		File schema = new File(confDir, "schema.sql");
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement())
		{
			statement.execute("CREATE SEQUENCE IF NOT EXISTS persistence_seq START 100000");
			if (schema.exists())
			{
				statement.execute(new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
			}
		}
		File data = new File(confDir, "data.xml");
		if (data.exists())
		{
			XmlDataPopulator.populate(data);
		}
	}

	/**
	 * Starts the framework's services over the database once initializeDB has reached it; over
	 * JDBC there is nothing more to start.
	 */
	public static void initializeMickey(boolean startServices)
	{
	}

	public static void initializeMickey(boolean startServices, boolean populateData)
	{
	}

	/** Stops the database that the framework started; the database in use is the machine's own and stays up. */
	public static void stopDB()
	{
	}

	/** DBName: the database product in use, postgres (the only one this stand-in serves). */
	public static String getConfigurationValue(String name)
	{
		return "DBName".equals(name) ? "postgres" : null;
	}

	public static String getDBParamsFilePath()
	{
		return dbParamsFilePath;
	}

	public static Properties getDBProps(String path) throws IOException
	{
		Properties props = new Properties();
		try (Reader reader = new FileReader(path, StandardCharsets.UTF_8))
		{
			props.load(reader);
		}
		return props;
	}
}

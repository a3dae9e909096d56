/*
 * Runs DBMaintenance and DirectoryPermissionUpdater each in a JVM of its own and checks their exit
 * codes, their output and the GlobalConfig rows they change. DBMaintenance exits 1 in two cases:
 * while something listens on the jetty.port it is given, and while ServerStatus row 1 has STATUS
 * 1. With STATUS 3 and IS_DB_CORRUPTED true it reindexes, vacuums the globalconfig table, resets
 * the flag to false and exits 0. DirectoryPermissionUpdater turns
 * IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED from FALSE to TRUE.
 */
package com.calvodex.servicedesk.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.DirectoryPermissionUpdater;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.test.TestRows;

class DBMaintenanceTest
{
	/**
	 * Holds the text of the latest run only, so each assertion on it must follow the run it
	 * belongs to.
	 */
	private static String output;

	/** Runs the tool's main in a JVM of its own, as its command does; its exit code. */
	private static int run(Class<?> tool, int port) throws Exception
	{
		// The child JVM gets this JVM's class path, its server and database properties, the given
		// jetty.port, and the full-database reindex and VA vacuum types. stderr is merged into
		// stdout.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dserver.home=" + System.getProperty("server.home"), "-Dserver.dir=" + System.getProperty("server.dir"), "-Ddb.url=" + System.getProperty("db.url"),
				"-Djetty.port=" + port, "-Dsdp.reindexdb.type=FULLDB", "-Dsdp.vacuumdb.type=VA", tool.getName()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	private static String globalConfig(String category, String parameter) throws Exception
	{
		return ResourcesUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL))).getRow("GlobalConfig").getString("PARAMVALUE");
	}

	@Test
	void maintenanceRunsOnlyWhileTheServerIsDownAndThePermissionFlagIsSet() throws Exception
	{
		PersistenceInitializer.initializeDB(SDDataManager.getInstance().getConfDir());
		TestRows.put("ServerStatus", "ID", 1L, "STATUS", 3);
		// ServerSocket(0) binds a free ephemeral port and keeps it listening during the run, so
		// the tool finds the server port in use and exits 1.
		try (ServerSocket listening = new ServerSocket(0))
		{
			assertEquals(1, run(DBMaintenance.class, listening.getLocalPort()));
			assertTrue(output.contains("Server seems to be running"), output);
		}
		// STATUS 1 in ServerStatus is refused on its own, even with port 9 passed.
		TestRows.put("ServerStatus", "ID", 1L, "STATUS", 1);
		assertEquals(1, run(DBMaintenance.class, 9));
		assertTrue(output.contains("ServerStatus indicates server is running"), output);
		TestRows.put("ServerStatus", "ID", 1L, "STATUS", 3);
		TestRows.put("GlobalConfig", "GLOBALCONFIGID", 5802L, "CATEGORY", "BACKUPSCHEDULE", "PARAMETER", "IS_DB_CORRUPTED", "PARAMVALUE", "true");
		// vacuum_count in pg_stat_user_tables counts manual vacuums of the table, so a rise across
		// the run shows that VACUUM ran on globalconfig.
		String vacuums = "SELECT vacuum_count FROM pg_stat_user_tables WHERE relname = 'globalconfig'";
		long before = Long.parseLong(SDQueryExecutor.execQuery(vacuums, ds -> ds.next() ? ds.getAsString(1) : null));
		assertEquals(0, run(DBMaintenance.class, 9));
		assertTrue(Long.parseLong(SDQueryExecutor.execQuery(vacuums, ds -> ds.next() ? ds.getAsString(1) : null)) > before);
		assertTrue(output.contains("INFO: Reindexing completed") && output.contains("INFO: VACUUM ANALYZE Completed"), output);
		// After the maintenance the corruption flag is reset to "false".
		assertEquals("false", globalConfig("BACKUPSCHEDULE", "IS_DB_CORRUPTED"));

		TestRows.put("GlobalConfig", "GLOBALCONFIGID", 5801L, "CATEGORY", "SECURITY", "PARAMETER", "IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED", "PARAMVALUE", "FALSE");
		assertEquals(0, run(DirectoryPermissionUpdater.class, 9));
		assertEquals("TRUE", globalConfig("SECURITY", "IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED"));
	}
}

/*
 * Runs two performance tasks directly with a TaskContext and judges them by the files they leave
 * and the ErrorLog rows written since they started. systemLogSince looks for ErrorLog rows at or
 * after a time with a given SUBERRORMODULE. The first test lowers UsedMemoryLimit so that the
 * monitor takes a heap dump and prunes the directory. The second checks that on PostgreSQL the
 * statistics task logs neither REINDEX nor UpdateDBStatistics.
 */
package com.calvodex.servicedesk.perf.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.TaskContext;

class PerformanceTasksTest
{
	@BeforeAll
	static void start()
	{
		new ServiceDeskStartupListener().contextInitialized(null);
	}

	private static boolean systemLogSince(long time, String subModule) throws Exception
	{
		return ResourcesUtil.getInstance().get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), time, QueryConstants.GREATER_EQUAL)
				.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), subModule, QueryConstants.EQUAL))).containsTable("ErrorLog");
	}

	@Test
	void highMemoryTakesAHeapDumpAndKeepsTheTwoNewest() throws Exception
	{
		File dir = new File(System.getProperty("user.dir"), "HeapDump");
		dir.mkdirs();
		// The directory is emptied first so only the three dated files below and the new dump can
		// be there.
		for (File old : dir.listFiles())
		{
			old.delete();
		}
		for (int i = 1; i <= 3; i++)
		{
			File old = new File(dir, "old" + i + ".hprof");
			old.createNewFile();
			// The files are aged (10 - i) minutes: old1 is 9 minutes old, old2 8 and old3 7. That
			// makes old3 the newest of the old files and the one kept beside the new dump.
			old.setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
		}
		// A limit of 0.001 lies below any real usage, so the task takes a dump. The finally block
		// puts 90 back so later runs do not dump.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("UsedMemoryLimit", "PerformanceMonitor", "0.001");
		long start = System.currentTimeMillis();
		try
		{
			new PerformanceMonitoringTask().executeTask(new TaskContext(4L, 4L));
		}
		finally
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("UsedMemoryLimit", "PerformanceMonitor", "90");
		}
		String[] left = dir.list();
		// Sorting puts "HeapDump_…" before "old3.hprof" because "H" (72) sorts below "o" (111),
		// which is why the indexes are fixed.
		Arrays.sort(left);
		assertEquals(2, left.length);
		assertTrue(left[0].startsWith("HeapDump_") && left[0].endsWith(".hprof") && left[1].equals("old3.hprof"), Arrays.toString(left));
		// The dump also writes a HeapDump row to ErrorLog after the start time.
		assertTrue(systemLogSince(start, "HeapDump"));
	}

	@Test
	void statisticsTaskFindsNoMSSQLWorkOnPostgreSQL() throws Exception
	{
		// The second test depends on the database being PostgreSQL.
		assertEquals("postgres", ConnectionUtil.getActiveDBServer());
		long start = System.currentTimeMillis();
		new UpdateDBStatisticsTask().executeTask(new TaskContext(5L, 5L));
		assertFalse(systemLogSince(start, "REINDEX") || systemLogSince(start, "UpdateDBStatistics"));
	}
}

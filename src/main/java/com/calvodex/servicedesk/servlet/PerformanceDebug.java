/*
 * Captures thread dumps of the running JVM through the thread MX bean and writes them as text
 * files. collectPerformanceLogsAsync runs generateThreeThreadDumps on a new thread, which calls
 * threadDump three times, two seconds apart.
 */
package com.calvodex.servicedesk.servlet;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Thread dumps of the running server, written to logs/threaddump0.txt .. threaddump2.txt in the
 * server home.
 */
public class PerformanceDebug
{
	private static final Logger LOGGER = Logger.getLogger(PerformanceDebug.class.getName());
	private static final long DUMP_INTERVAL_MILLIS = 2000;

	/**
	 * Takes the three thread dumps on a thread of its own, so the caller goes on; the reason, and
	 * whether a user asked for them, go to the log.
	 */
	public static void collectPerformanceLogsAsync(String reason, boolean requestedByUser)
	{
		// Every call starts a new thread named PerformanceLogs, so calls that overlap write the
		// same three files.
		new Thread(() -> {
			try
			{
				LOGGER.info("Collecting thread dumps: " + reason + (requestedByUser ? ", asked by a user" : ""));
				generateThreeThreadDumps();
			}
			catch (Exception e)
			{
				// Any failure, including an interrupted sleep, is logged and ends only this
				// background thread.
				LOGGER.log(Level.SEVERE, "Thread dumps failed", e);
			}
		}, "PerformanceLogs").start();
	}

	/** Three thread dumps, DUMP_INTERVAL_MILLIS apart, the first in threaddump0.txt. */
	public static void generateThreeThreadDumps() throws Exception
	{
		File logs = new File(SDDataManager.getInstance().getRootDir(), "logs");
		// The result of mkdirs is not checked; a folder that could not be made shows up as an
		// IOException from the write.
		logs.mkdirs();
		for (int i = 0; i < 3; i++)
		{
			if (i > 0)
			{
				// Sleeping only before the second and third dumps makes a run take about four
				// seconds plus dumping time.
				Thread.sleep(DUMP_INTERVAL_MILLIS);
			}
			// Each run overwrites the previous run's files, so only the latest three dumps remain.
			Files.writeString(new File(logs, "threaddump" + i + ".txt").toPath(), threadDump());
		}
	}

	/**
	 * Per thread: a line with its name, id, state and the lock it waits for, a line with its
	 * state, one line per stack frame, and a blank line.
	 */
	private static String threadDump()
	{
		StringBuilder dump = new StringBuilder("Thread dump of " + new Date() + "\n\n");
		// Monitor and synchronizer details are not requested, so held locks are not listed; only
		// the lock a thread waits on and that lock's owner appear.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
		{
			dump.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ').append(info.getThreadState());
			if (info.getLockName() != null)
			{
				dump.append(" on ").append(info.getLockName());
			}
			if (info.getLockOwnerName() != null)
			{
				dump.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
			}
			dump.append("\n   java.lang.Thread.State: ").append(info.getThreadState()).append('\n');
			for (StackTraceElement frame : info.getStackTrace())
			{
				dump.append("\tat ").append(frame).append('\n');
			}
			dump.append('\n');
		}
		return dump.toString();
	}
}

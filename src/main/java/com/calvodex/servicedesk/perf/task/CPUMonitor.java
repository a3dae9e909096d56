/*
 * Samples every JVM thread's CPU time, sleeps one second, samples again, and turns each difference
 * into a percentage of one core. Threads above the threshold are logged with up to 20 stack
 * frames, and the sum of all threads is stored for getTotalCpuUsed. The method blocks its caller
 * for the one-second sample.
 */
package com.calvodex.servicedesk.perf.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the server's threads that take much CPU: their CPU time over one second, as a share of
 * one core.
 */
public class CPUMonitor
{
	private static final Logger LOGGER = Logger.getLogger(CPUMonitor.class.getName());
	private static final long SAMPLE_MILLIS = 1000;
	/** A thread above this share of one core, in percent, is logged with its stack. */
	private static final int HIGH_THREAD_PERCENT = 10;
	/**
	 * Overwritten by each call of findHighCPUThreads; it is 0 until the first call ends.
	 */
	private static int totalCpuUsed;

	/** Samples every thread's CPU time twice, a second apart, and logs the threads above HIGH_THREAD_PERCENT. */
	public static void findHighCPUThreads() throws InterruptedException
	{
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		Map<Long, Long> before = new HashMap<>();
		// Only threads alive before the sleep are measured; threads started during the second are
		// not counted.
		for (long id : threads.getAllThreadIds())
		{
			before.put(id, threads.getThreadCpuTime(id));
		}
		Thread.sleep(SAMPLE_MILLIS);
		long total = 0;
		for (Map.Entry<Long, Long> entry : before.entrySet())
		{
			long after = threads.getThreadCpuTime(entry.getKey());
			// getThreadCpuTime returns -1 for a thread that ended or when CPU timing is off, so
			// such threads are skipped.
			if (after < 0 || entry.getValue() < 0)
			{
				continue;
			}
			// Nanoseconds over 1 s divided by 10,000,000 give percent: 250,000,000 ns gives 25,
			// and integer division makes 9,999,999 ns count as 0.
			long percent = (after - entry.getValue()) / (SAMPLE_MILLIS * 10000);
			// With several cores busy, the sum can exceed 100.
			total += percent;
			ThreadInfo info = threads.getThreadInfo(entry.getKey(), 20);
			// Only above 10 percent is logged, so exactly 10 is not; info is null for a thread
			// that ended in the meantime.
			if (percent > HIGH_THREAD_PERCENT && info != null)
			{
				StringBuilder stack = new StringBuilder();
				for (StackTraceElement element : info.getStackTrace())
				{
					stack.append("\n\tat ").append(element);
				}
				LOGGER.log(Level.INFO, "Thread \"{0}\" took {1}% CPU:{2}", new Object[] {info.getThreadName(), percent, stack});
			}
		}
		totalCpuUsed = (int) total;
	}

	/** The CPU the server's threads took in the last sample, in percent of one core. */
	public static int getTotalCpuUsed()
	{
		return totalCpuUsed;
	}
}

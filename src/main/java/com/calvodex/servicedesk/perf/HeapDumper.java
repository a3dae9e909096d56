/*
 * Writes heap dumps on demand through the HotSpot diagnostic MXBean, into a HeapDump folder under
 * the JVM's working directory, with a timestamped .hprof file name. The dump is logged on success;
 * failures reach the caller as exceptions.
 */
package com.calvodex.servicedesk.perf;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Heap dumps of the server (live objects), written to HeapDump in the working folder as
 * HeapDump_<time>.hprof.
 */
public class HeapDumper
{
	private static final Logger LOGGER = Logger.getLogger(HeapDumper.class.getName());
	private static final HeapDumper HEAP_DUMPER = new HeapDumper();

	public static HeapDumper getInstance()
	{
		return HEAP_DUMPER;
	}

	public void dumpHeap() throws Exception
	{
		File dir = new File(System.getProperty("user.dir"), "HeapDump");
		// The mkdirs result is not checked; if the folder cannot be made, dumpHeap fails with an
		// IOException.
		dir.mkdirs();
		// The name has year, month, day, hour, minute, second and milliseconds, so dumps taken a
		// millisecond apart get different files; dumpHeap refuses to overwrite an existing file.
		File file = new File(dir, "HeapDump_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".hprof");
		// Passing true dumps only live objects, which makes the JVM collect garbage first, so the
		// call can pause the server.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
		LOGGER.log(Level.INFO, "Heap dump written to {0}", file);
	}
}

/*
 * Measures disk speed under the server home's tmp folder: in ten rounds it creates, writes 4096
 * bytes to, reads and deletes a file, recording each step's nanoTime duration in one
 * FileOperations object per operation. checkDiskIOStart returns the four timings in a fixed order.
 * printDiskIOResult logs them as a warning.
 */
package com.calvodex.servicedesk.perf.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Times the disk of the server home: creating, writing, reading and deleting a small file in its
 * tmp folder, ten times each.
 */
public class CheckDiskIO
{
	private static final Logger LOGGER = Logger.getLogger(CheckDiskIO.class.getName());
	private static final CheckDiskIO CHECK_DISK_IO = new CheckDiskIO();
	private static final int RUNS = 10;

	public static CheckDiskIO getInstance()
	{
		return CHECK_DISK_IO;
	}

	/** The times of create, write, read and delete, in that order. */
	public ArrayList<FileOperations> checkDiskIOStart() throws IOException
	{
		FileOperations create = new FileOperations("create");
		FileOperations write = new FileOperations("write");
		FileOperations read = new FileOperations("read");
		FileOperations delete = new FileOperations("delete");
		File dir = new File(SDDataManager.getInstance().getRootDir(), "tmp");
		dir.mkdirs();
		// The buffer is all zeros; only its size matters for the timing.
		byte[] data = new byte[4096];
		for (int i = 0; i < RUNS; i++)
		{
			// The files are named diskio0.tmp to diskio9.tmp; each is deleted before the next
			// round starts.
			Path file = dir.toPath().resolve("diskio" + i + ".tmp");
			// nanoTime differences are elapsed nanoseconds, unaffected by changes to the wall
			// clock.
			long start = System.nanoTime();
			// createFile throws if the file is already there, so a leftover file ends the check
			// with an IOException.
			Files.createFile(file);
			create.add(System.nanoTime() - start);
			start = System.nanoTime();
			Files.write(file, data);
			write.add(System.nanoTime() - start);
			start = System.nanoTime();
			Files.readAllBytes(file);
			read.add(System.nanoTime() - start);
			start = System.nanoTime();
			Files.delete(file);
			delete.add(System.nanoTime() - start);
		}
		ArrayList<FileOperations> operations = new ArrayList<>();
		operations.add(create);
		operations.add(write);
		operations.add(read);
		operations.add(delete);
		return operations;
	}

	public void printDiskIOResult(ArrayList<FileOperations> operations)
	{
		// The list is logged as a warning whenever this is called; the method does not check the
		// timings itself.
		LOGGER.log(Level.WARNING, "The disk is slow: {0}", operations);
	}
}

/*
 * Collects the measured durations of one kind of file operation and reports their truncated
 * integer mean alongside every recorded sample.
 */
package com.calvodex.servicedesk.perf.task;

import java.util.ArrayList;
import java.util.List;

/**
 * The times one kind of file operation took in a disk check, in nanoseconds.
 */
public class FileOperations
{
	private final String name;
	private final List<Long> nanos = new ArrayList<>();

	public FileOperations(String name)
	{
		this.name = name;
	}

	public void add(long time)
	{
		nanos.add(time);
	}

	public long average()
	{
		// Integer division truncates, so samples 3 and 4 average to 3. With no samples the result
		// is 0 instead of a division by zero.
		return nanos.isEmpty() ? 0 : nanos.stream().mapToLong(Long::longValue).sum() / nanos.size();
	}

	@Override
	public String toString()
	{
		return name + ": average " + average() + " ns of " + nanos;
	}
}

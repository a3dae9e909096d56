// Stand-in for the system-monitoring library, which no registry serves: the machine's CPU times
// since boot, as /proc/stat counts them (clock ticks).
package com.jezhumble.javasysmon;

public class CpuTimes
{
	private final long busy;
	private final long idle;

	CpuTimes(long busy, long idle)
	{
		this.busy = busy;
		this.idle = idle;
	}

	/** The share of CPU time spent busy since the earlier times, from 0 to 1. */
	public float getCpuUsage(CpuTimes previous)
	{
		long busyDiff = busy - previous.busy;
		long total = busyDiff + idle - previous.idle;
		return total <= 0 ? 0 : (float) busyDiff / total;
	}
}

// Stand-in for the system-monitoring library, which no registry serves: reads the machine's CPU
// times from the first line of /proc/stat (user nice system idle iowait irq softirq steal).
package com.jezhumble.javasysmon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JavaSysMon
{
	public CpuTimes cpuTimes()
	{
		try
		{
			// Reads only Linux's /proc/stat, unlike the library, which also supports Windows and
			// macOS.
			String[] fields = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
			long busy = 0;
			long idle = 0;
			for (int i = 1; i < fields.length && i <= 8; i++)
			{
				long ticks = Long.parseLong(fields[i]);
				if (i == 4 || i == 5)
				{
					idle += ticks;
				}
				else
				{
					busy += ticks;
				}
			}
			return new CpuTimes(busy, idle);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("/proc/stat could not be read", e);
		}
	}
}

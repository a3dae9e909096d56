// Stand-in for the outside task engine: runs each task of the schedule file on its own schedule, a
// new instance each run, on a pool of four threads. A line of the file is "<task class> = <seconds>" (every so
// many seconds, the first run one interval after the start) or "<task class> = HH:mm" (daily). The
// line's number is both its schedule id and its task id. An admin status other than ENABLED stops
// the schedule.
package com.adventnet.taskengine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngine
{
	public static final int ENABLED = 3;
	private static final Logger LOGGER = Logger.getLogger(TaskEngine.class.getName());
	private static TaskEngine taskEngine;

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
		Thread thread = new Thread(r, "TaskEngine");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Long, ScheduledFuture<?>> schedules = new ConcurrentHashMap<>();

	/** The running engine; one that runs nothing where none was started. */
	public static synchronized TaskEngine getInstance()
	{
		if (taskEngine == null)
		{
			taskEngine = new TaskEngine();
		}
		return taskEngine;
	}

	/** Starts the engine with the schedule of the file. */
	public static synchronized void start(File scheduleFile) throws IOException
	{
		TaskEngine engine = getInstance();
		try (LineNumberReader reader = new LineNumberReader(new FileReader(scheduleFile)))
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				String[] parts = line.split("=", 2);
				if (line.isBlank() || line.startsWith("#") || parts.length < 2)
				{
					continue;
				}
				engine.schedule((long) reader.getLineNumber(), parts[0].trim(), parts[1].trim());
			}
		}
	}

	public static synchronized void stop()
	{
		if (taskEngine != null)
		{
			taskEngine.executor.shutdownNow();
			taskEngine = null;
		}
	}

	private void schedule(Long id, String className, String when)
	{
		Runnable run = () -> {
			try
			{
				Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
				task.executeTask(new TaskContext(id, id));
			}
			catch (Throwable e)
			{
				LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
			}
		};
		if (when.contains(":"))
		{
			LocalDateTime next = LocalDateTime.now().with(LocalTime.parse(when));
			next = next.isAfter(LocalDateTime.now()) ? next : next.plusDays(1);
			schedules.put(id, executor.scheduleAtFixedRate(run, Duration.between(LocalDateTime.now(), next).getSeconds(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS));
		}
		else
		{
			long seconds = Long.parseLong(when);
			schedules.put(id, executor.scheduleWithFixedDelay(run, seconds, seconds, TimeUnit.SECONDS));
		}
		LOGGER.log(Level.INFO, "Task {0} scheduled: {1}", new Object[] {className, when});
	}

	/** Sets the admin status of the schedule; any status but ENABLED stops it. */
	public void setScheduledTaskAdminStatus(Long scheduleID, Long taskID, int adminStatus)
	{
		ScheduledFuture<?> schedule = schedules.get(scheduleID);
		if (adminStatus != ENABLED && schedule != null)
		{
			schedule.cancel(false);
			schedules.remove(scheduleID);
			LOGGER.log(Level.INFO, "Schedule {0} stopped: admin status {1}", new Object[] {scheduleID, adminStatus});
		}
	}
}

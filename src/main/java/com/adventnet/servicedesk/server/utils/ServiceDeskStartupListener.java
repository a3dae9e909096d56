/*
 * Starts and stops the server as a servlet context listener. At start it opens the server log
 * file, initialises persistence from the conf folder, checks the schema and key sequences, starts
 * the background workers, and marks ServerStatus as running. At stop it does the reverse: it halts
 * the workers, marks the status as stopped, then detaches and closes the log. The handles of the
 * log, the scheduler thread and the purge executor live in static fields, shared by the
 * synchronized start and stop methods, so a repeated start does nothing.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import calvodex.servicedesk.utils.DBAnalyzerUtil;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.IncorrectUVHValuesChecker;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.util.NotificationsHandleInterceptor;
import com.calvodex.servicedesk.utils.PDFExport;

/**
 * The start of the server: persistence first, the checks of the database, then each part that runs
 * by itself; the server's status (ServerStatus) running until it stops.
 */
public class ServiceDeskStartupListener implements ServletContextListener
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskStartupListener.class.getName());
	/**
	 * The file handler attached to the root logger. It is non-null only between startServerLog and
	 * contextDestroyed, and that is the test that keeps it from being attached twice.
	 */
	private static FileHandler serverLog;
	/**
	 * The scheduler thread; while it is non-null, startBackgroundParts returns at once, so it also
	 * marks the background parts as started.
	 */
	private static Thread jobScheduler;
	/**
	 * Runs the periodic purge of expired chat messages; it is created in startBackgroundParts and
	 * shut down in stopBackgroundParts.
	 */
	private static ScheduledExecutorService expiredMessagesDeleter;
	/** ServerStatus STATUS of a running server, and of a stopped one (which the offline tools ask for). */
	private static final int SERVER_RUNNING = 1;
	private static final int SERVER_STOPPED = 3;

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			// Comes first, so that the records of the persistence start and the database checks
			// already reach logs/serverout0.txt, and so that the folders made there exist before
			// anything writes in them.
			startServerLog();
			// Every later step reads or writes the database, so persistence has to be ready before
			// checkDatabase and before the status update.
			PersistenceInitializer.initializeDB(SDDataManager.getInstance().getConfDir());
			LOGGER.log(Level.INFO, "Persistence initialized");
			checkDatabase();
			startBackgroundParts();
			// Runs only after every earlier step has succeeded, so a failed start never leaves
			// ServerStatus at 1.
			setServerStatus(SERVER_RUNNING);
		}
		catch (Exception e)
		{
			// Any checked failure is rethrown unchecked from contextInitialized. The start then
			// fails outright instead of leaving a half-started server running, but the parts
			// already started are not stopped here.
			throw new IllegalStateException("The server could not start", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
		// The workers are stopped first, so that no scheduled job or purge writes to the database
		// after the status says the server is stopped.
		stopBackgroundParts();
		try
		{
			// A failure here is only logged, so that the log handler below is still detached and
			// closed.
			setServerStatus(SERVER_STOPPED);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "The server status could not be saved", e);
		}
		if (serverLog != null)
		{
			// The handler is detached from the root logger before it is closed, so that no later
			// record goes to a closed handler. Clearing the field lets a later start open a new
			// one.
			Logger.getLogger("").removeHandler(serverLog);
			serverLog.close();
			serverLog = null;
		}
	}

	/**
	 * Writes the differences between schema.sql and the database to logs/DBAnalyzerDiff.txt, and
	 * checks the sequence states of the key generators as at a start (no repair).
	 */
	private static void checkDatabase()
	{
		DBAnalyzerUtil.generateDBAnalyzerDiff();
		// Passing true runs the check as at a start. A true result only logs a warning; the start
		// goes on either way.
		if (IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true))
		{
			LOGGER.log(Level.WARNING, "Sequence states out of their portal's range, see the log of IncorrectUVHValuesChecker");
		}
	}

	private static void setServerStatus(int status) throws Exception
	{
		// The update has no criteria, so it sets STATUS on every row of ServerStatus.
		UpdateQuery query = new UpdateQueryImpl("ServerStatus");
		query.setUpdateColumn("STATUS", status);
		ResourcesUtil.getInstance().update(query);
	}

	/**
	 * The job scheduler on a thread of its own, the task engine with the schedule of
	 * task-schedule.conf, the real-time notification settings, the listener of committed database
	 * operations, the i18n JS files of the texts where they are not there yet, the PDF renderer's
	 * setup, and the purge of expired chat messages every so many minutes; once.
	 */
	private static synchronized void startBackgroundParts() throws IOException
	{
		// Calling twice does nothing, because the scheduler thread field stays set until
		// stopBackgroundParts clears it.
		if (jobScheduler != null)
		{
			return;
		}
		jobScheduler = new Thread(new JobScheduler(), "JobScheduler");
		// A daemon thread, so the scheduler alone never keeps the JVM running once the container
		// stops.
		jobScheduler.setDaemon(true);
		jobScheduler.start();
		TaskEngine.start(new File(SDDataManager.getInstance().getConfDir(), "task-schedule.conf"));
		int expiryMinutes = NotificationConfig.getInstance().getExpiryDelMesgThread();
		new NotificationsHandleInterceptor().start();
		I18NResource.PLAIN_JS.createI18NJsFiles();
		new PDFExport().intializePdfExport();
		expiredMessagesDeleter = Executors.newSingleThreadScheduledExecutor();
		// The first purge runs one period after start, and then again every period. With
		// expiryMinutes 30, purges run at 30, 60, 90 minutes and so on. A value of zero or less
		// makes scheduleAtFixedRate throw IllegalArgumentException, which fails the whole start.
		expiredMessagesDeleter.scheduleAtFixedRate(new ExpiredMessagesDeleteThread(), expiryMinutes, expiryMinutes, TimeUnit.MINUTES);
	}

	private static synchronized void stopBackgroundParts()
	{
		if (jobScheduler != null)
		{
			// Interrupting only asks the thread to stop. The field is cleared so that a later
			// start creates a fresh scheduler.
			jobScheduler.interrupt();
			jobScheduler = null;
		}
		TaskEngine.stop();
		if (expiredMessagesDeleter != null)
		{
			// shutdownNow cancels the periodic purge and interrupts a purge that is running at
			// that moment.
			expiredMessagesDeleter.shutdownNow();
			expiredMessagesDeleter = null;
		}
	}

	/**
	 * Makes the folders the server writes in (bin, its working folder; logs; webapps/ROOT/debug, the
	 * debug pages; webapps/ROOT/scripts, of the i18n JS files) and writes the log to logs/serverout0.txt; each start moves the logs of earlier
	 * starts on, up to serverout9.txt.
	 */
	private static synchronized void startServerLog() throws IOException
	{
		if (serverLog != null)
		{
			return;
		}
		String root = SDDataManager.getInstance().getRootDir();
		for (String dir : new String[] {"bin", "logs", "webapps" + File.separator + "ROOT" + File.separator + "debug", "webapps" + File.separator + "ROOT" + File.separator + "scripts"})
		{
			// mkdirs leaves existing folders as they are. The logs folder must exist before the
			// FileHandler below opens its file there.
			new File(root + dir).mkdirs();
		}
		// %g is the generation number. With a limit of 5 MiB, a count of 10 and append false,
		// opening the handler moves serverout0..8 one step on (serverout9 is dropped), and a file
		// that reaches 5 MiB is rotated the same way, so at most ten files of 5 MiB are ever kept.
		serverLog = new FileHandler(root + "logs" + File.separator + "serverout%g.txt", 5 * 1024 * 1024, 10, false);
		serverLog.setFormatter(new SimpleFormatter());
		// Attached to the root logger, so records from every logger in the program reach the file.
		Logger.getLogger("").addHandler(serverLog);
	}
}

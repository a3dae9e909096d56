/*
 * Captures java.util.logging records from one class's logger for as long as an action runs, by
 * attaching a collecting handler and detaching it afterwards.
 */
package com.calvodex.test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * What a class logs while a test's action runs.
 */
public final class TestLog
{
	public interface Action
	{
		void run() throws Exception;
	}

	/** The records that the logger of the class takes while the action runs. */
	public static List<LogRecord> during(Class<?> loggingClass, Action action) throws Exception
	{
		// A thread-safe list, because publish may be called from threads the action starts while
		// the test thread still holds the list.
		List<LogRecord> records = new CopyOnWriteArrayList<>();
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				records.add(record);
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		// The handler sits on the logger named exactly after the class, so records from child
		// loggers reach it through parent handlers, but records sent only to other loggers do not.
		Logger logger = Logger.getLogger(loggingClass.getName());
		logger.addHandler(handler);
		try
		{
			action.run();
		}
		finally
		{
			// Removed in finally so a failing action leaves no handler on the shared logger; the
			// records gathered so far are then lost with the exception.
			logger.removeHandler(handler);
		}
		return records;
	}
}

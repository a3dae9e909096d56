/*
 * Routes the Graph client's log calls to a java.util.logging logger. Debug text passes only while
 * the level set by the client is DEBUG. Errors are always written, whatever the level.
 */
package com.calvodex.servicedesk.mailutils.graph;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

/**
 * Hands the Graph client's log to the server's log.
 */
public class GraphAPILogger implements ILogger
{
	private static final Logger LOGGER = Logger.getLogger(GraphAPILogger.class.getName());
	/**
	 * Starts at ERROR, so debug messages are dropped until the client sets DEBUG.
	 */
	private LoggerLevel loggingLevel = LoggerLevel.ERROR;

	@Override
	public void setLoggingLevel(LoggerLevel level)
	{
		this.loggingLevel = level;
	}

	@Override
	public LoggerLevel getLoggingLevel()
	{
		return loggingLevel;
	}

	@Override
	public void logDebug(String message)
	{
		// Any level other than DEBUG drops the message, and FINE output also needs the JDK logger
		// to be configured to show it.
		if (loggingLevel == LoggerLevel.DEBUG)
		{
			LOGGER.log(Level.FINE, message);
		}
	}

	@Override
	public void logError(String message, Throwable throwable)
	{
		// There is no level check here, so errors reach the log even when the level is ERROR or
		// lower.
		LOGGER.log(Level.SEVERE, message, throwable);
	}
}

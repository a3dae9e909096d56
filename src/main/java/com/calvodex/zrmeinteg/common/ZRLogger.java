/*
 * Passes the integration's messages to one java.util.logging logger named after this class; the
 * parameter overload fills {0} in the message, and the Throwable overload records the exception.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the analytics integration and its quick setup.
 */
public class ZRLogger
{
	private static final Logger LOGGER = Logger.getLogger(ZRLogger.class.getName());

	public static void log(Level level, String message)
	{
		LOGGER.log(level, message);
	}

	public static void log(Level level, String message, Object parameter)
	{
		LOGGER.log(level, message, parameter);
	}

	public static void log(Level level, String message, Throwable thrown)
	{
		LOGGER.log(level, message, thrown);
	}
}

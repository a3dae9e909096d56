/*
 * Writes one FINE log record for each database modification it is told about, with the operation
 * code, the tables and the read-only flag; one shared instance serves all callers.
 */
package com.calvodex.servicedesk.utils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records in the log each committed modification of the database, with its tables, for the review
 * of requests that modified data without a CSRF token.
 */
public class CSRFDetectionUtil
{
	private static final Logger LOGGER = Logger.getLogger(CSRFDetectionUtil.class.getName());
	private static final CSRFDetectionUtil CSRF_DETECTION_UTIL = new CSRFDetectionUtil();

	public static CSRFDetectionUtil getInstance()
	{
		return CSRF_DETECTION_UTIL;
	}

	/** operation: OperationInfo's INSERT, UPDATE or DELETE. */
	public void recordDBModification(List<String> tableNames, int operation, boolean isReadOnly)
	{
		// The record appears only when this logger lets FINE through, and the parameters are
		// formatted only in that case.
		LOGGER.log(Level.FINE, "DB modification {0} of {1}, read only {2}", new Object[] {operation, tableNames, isReadOnly});
	}
}

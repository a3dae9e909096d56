/*
 * Turns a record id into text; the module name is ignored.
 */
package com.calvodex.servicedesk.setup.util;

/**
 * How a module's record ids are shown in texts: as the id itself, since no module here sets a
 * prefix for its ids.
 */
public class DelimiterUtil
{
	private static final DelimiterUtil DELIMITER_UTIL = new DelimiterUtil();

	public static DelimiterUtil getInstance()
	{
		return DELIMITER_UTIL;
	}

	public String getModifiedModuleID(String module, Long moduleId)
	{
		// A null id gives "null" and 42 gives "42".
		return String.valueOf(moduleId);
	}
}

package com.calvodex.servicedesk.security;

/**
 * Checks on values from users that the program puts into file paths.
 */
public class SecurityUtil
{
	private static final SecurityUtil SECURITY_UTIL = new SecurityUtil();

	public static SecurityUtil getInstance()
	{
		return SECURITY_UTIL;
	}

	/** The value without path separators and "..", so that it names no other directory; null stays null. */
	public String removeDirectoryTraversalChars(String value)
	{
		return value == null ? null : value.replaceAll("[/\\\\]", "").replace("..", "");
	}
}

/*
 * Keeps one HashMap for each thread: set stores it for the calling thread, and get returns it, or
 * null until set.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP account context of the running request (MSP edition only).
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> ACCOUNT = new ThreadLocal<>();

	public static HashMap get()
	{
		return ACCOUNT.get();
	}

	public static void set(HashMap account)
	{
		ACCOUNT.set(account);
	}
}

/*
 * Answers licence questions with fixed values; the SCP check is always false.
 */
package com.calvodex.mdh;

/**
 * The edition the licence of the portals grants. No licence is installed: the standard edition.
 */
public class MDHLicense
{
	/** Whether the edition is the one for service providers (SCP); never on the standard edition. */
	public static boolean isSCPLicense()
	{
		return false;
	}
}

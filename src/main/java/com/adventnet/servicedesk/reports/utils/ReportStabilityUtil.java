/*
 * Reads report limits from global configuration through a shared instance that holds no state.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Limits that keep report pages responsive. */
public class ReportStabilityUtil
{
	private static final ReportStabilityUtil REPORT_STABILITY_UTIL = new ReportStabilityUtil();

	public static ReportStabilityUtil getInstance()
	{
		return REPORT_STABILITY_UTIL;
	}

	/** The most characters of a text cell (GlobalConfig Reports/DescCharactersSizeLimit); 0: no limit. */
	public int getDescCharactersSizeLimit() throws Exception
	{
		// Without the setting, the default "0" gives 0; a value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DescCharactersSizeLimit", "Reports", "0"));
	}
}

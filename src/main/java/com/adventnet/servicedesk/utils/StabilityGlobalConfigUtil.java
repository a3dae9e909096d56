/*
 * Reads and writes stability settings through one shared instance, passing every call to
 * GlobalConfigUtil by parameter and category.
 */
package com.adventnet.servicedesk.utils;

/**
 * The settings that keep the server stable (performance limits, disk checks, database upkeep),
 * held in GlobalConfig by category and parameter.
 */
public class StabilityGlobalConfigUtil
{
	private static final StabilityGlobalConfigUtil STABILITY_GLOBAL_CONFIG_UTIL = new StabilityGlobalConfigUtil();

	public static StabilityGlobalConfigUtil getInstance()
	{
		return STABILITY_GLOBAL_CONFIG_UTIL;
	}

	/** The value from the settings cache, or null where unset. */
	public String getStabilityConfigValueFromCache(String parameter, String category) throws Exception
	{
		// No default is given, so an unset setting is null and callers must handle it. The
		// uncached getter returns this same read.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** The value, or null where unset; the cache is dropped on every change, so it holds the stored value. */
	public String getStabilityConfigValue(String parameter, String category) throws Exception
	{
		return getStabilityConfigValueFromCache(parameter, category);
	}

	public void updateStabilityGlobalConfigValue(String parameter, String category, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}
}

package com.adventnet.servicedesk.util;

import java.util.List;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Named server caches. An entry added with its tables is dropped when a write to one of them commits.
 */
public class CacheUtil
{
	public static Object getFromCache(String key)
	{
		return CacheManager.getCacheRepository().getFromCache(key);
	}

	public static void addToCache(String key, Object value, List<String> tableNames)
	{
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}
}

/*
 * Wraps the server's cache repository. Plain entries are stored under their own key, tied to the
 * tables whose committed writes drop them. A named LRU cache is a single access-ordered map stored
 * as one entry under "LRU_" plus its name, so a write to any of its tables drops the whole map.
 * Reads and adds of a named cache both go through that map.
 */
package com.adventnet.servicedesk.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Named server caches. An entry added with its tables is dropped when a write to one of them commits;
 * an LRU cache keeps its most recently used keys and is dropped whole the same way.
 */
public class CacheUtil
{
	/**
	 * Beyond 1000 entries, each put drops the entry that was used least recently.
	 */
	private static final int LRU_CACHE_SIZE = 1000;

	public static Object getFromCache(String key)
	{
		return CacheManager.getCacheRepository().getFromCache(key);
	}

	public static void addToCache(String key, Object value, List<String> tableNames)
	{
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}

	/** An entry of a named cache (e.g. an entity's report meta info in RC_META_INFO); null where there is none. */
	public static Object getFromCache(String key, String cacheName, List<String> tableNames, boolean isLRU)
	{
		// Looks only in the LRU map of cacheName; a missing map and a missing key both give null.
		return getFromLRUCache(cacheName, key);
	}

	public static void addToCache(String key, String cacheName, Object value, List<String> tableNames)
	{
		addToLRUCache(cacheName, key, value, tableNames);
	}

	public static Object getFromLRUCache(String cacheName, Object key)
	{
		// The "LRU_" prefix keeps named caches apart from plain entries that have the same key.
		Map<?, ?> cache = (Map<?, ?>) getFromCache("LRU_" + cacheName);
		return cache == null ? null : cache.get(key);
	}

	@SuppressWarnings("unchecked")
	public static synchronized void addToLRUCache(String cacheName, Object key, Object value, List<String> tableNames)
	{
		Map<Object, Object> cache = (Map<Object, Object>) getFromCache("LRU_" + cacheName);
		if (cache == null)
		{
			// With access order true, every get moves its key to the end. removeEldestEntry
			// therefore drops the least recently used key when the 1001st key is put. Because a
			// get also reorders the map, the map is wrapped in synchronizedMap, since readers do
			// not hold this method's lock.
			cache = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
				{
					return size() > LRU_CACHE_SIZE;
				}
			});
		}
		cache.put(key, value);
		// The map is stored again after each put, which restores it if the repository dropped it
		// and ties it once more to tableNames.
		addToCache("LRU_" + cacheName, cache, tableNames);
	}
}

// Stand-in for the outside persistence framework's cache: entries stored with the tables they were
// read from, dropped when a committed write touches one of those tables.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.OperationInfo;

public class CacheRepository
{
	private final Map<String, Object> entries = new ConcurrentHashMap<>();
	private final Map<String, List<String>> entryTables = new ConcurrentHashMap<>();

	CacheRepository()
	{
		Messenger.subscribe(DataAccess.TOPIC, message -> {
			for (String table : ((OperationInfo) message).getTableNames())
			{
				entryTables.forEach((key, tables) -> {
					if (tables.stream().anyMatch(table::equalsIgnoreCase))
					{
						removeCachedData(key);
					}
				});
			}
		}, true, null);
	}

	public Object getFromCache(String key)
	{
		return entries.get(key);
	}

	public void addToCache(String key, Object value, List<String> tableNames)
	{
		entries.put(key, value);
		entryTables.put(key, tableNames == null ? List.of() : tableNames);
	}

	public void removeCachedData(String key)
	{
		entries.remove(key);
		entryTables.remove(key);
	}
}

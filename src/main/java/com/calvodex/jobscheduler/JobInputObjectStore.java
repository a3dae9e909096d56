/*
 * A plain string-keyed map of in-memory objects; adding a key again replaces its value, and
 * getObject returns null for unknown keys.
 */
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects handed to a job in memory, beside its stored input; a job loaded from the database gets
 * them from its executor's loadJobInputObjectStore.
 */
public class JobInputObjectStore
{
	private final Map<String, Object> objects = new HashMap<>();

	public void addObject(String key, Object value)
	{
		objects.put(key, value);
	}

	public Object getObject(String key)
	{
		return objects.get(key);
	}

	public boolean isEmpty()
	{
		return objects.isEmpty();
	}
}

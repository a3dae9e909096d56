package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/** A table row as its column values by column name. */
public class RowMap extends HashMap<String, Object>
{
	public Long getLong(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : Long.valueOf(value.toString());
	}
}

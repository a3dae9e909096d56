/*
 * A HashMap with typed getters that convert stored values through their text.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/** A table row as its column values by column name. */
public class RowMap<K, V> extends HashMap<K, V>
{
	public Long getLong(K columnName)
	{
		Object value = get(columnName);
		// Parses the value's text, so "42" and Integer 42 both give 42L, while text that is not a
		// whole number, such as "42.0", throws NumberFormatException.
		return value == null ? null : Long.valueOf(value.toString());
	}

	public String getString(K columnName)
	{
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}
}

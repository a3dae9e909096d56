/*
 * Builds JSON from objects with org.json. isJSONObjectString tests text by trying to parse it, and
 * toJSONObject adds public instance fields to the bean properties that the JSONObject constructor
 * finds.
 */
package com.calvodex.servicedesk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON forms of the program's objects.
 */
public class JSONUtil
{
	private static final JSONUtil JSON_UTIL = new JSONUtil();

	public static JSONUtil getInstance()
	{
		return JSON_UTIL;
	}

	/** Whether the text is a JSON object. */
	public static boolean isJSONObjectString(String text)
	{
		try
		{
			// A JSON array or a bare value fails here, so "[1]" gives false.
			new JSONObject(text);
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	/** The object's getter properties and public fields, by name; null values are left out. */
	public JSONObject toJSONObject(Object object)
	{
		JSONObject json = new JSONObject(object);
		for (Field field : object.getClass().getFields())
		{
			try
			{
				if (!Modifier.isStatic(field.getModifiers()))
				{
					// putOpt skips null values; a field with the same name as a getter property
					// overwrites that property.
					json.putOpt(field.getName(), JSONObject.wrap(field.get(object)));
				}
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return json;
	}
}

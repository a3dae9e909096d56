/*
 * Converts field values between their API form and their column form: toDB turns an incoming JSON
 * value into the Java value stored in a column, and fromDB turns a stored value back into what the
 * API returns. The two sides mirror each other per type, so a LONG arrives as a number or numeric
 * string and leaves as a string, a DATETIME leaves wrapped in an object, and JSON text is parsed
 * again on the way out.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The types of entity fields: how a value of the API (JSON) is stored in its column and read back.
 * Long values travel as strings in the API.
 */
public enum FieldType
{
	STRING, I18N_STRING, CRITERIA, LONG, INTEGER, DOUBLE, BOOLEAN,
	/** A time in milliseconds; in the API {"value": "<milliseconds>"}. */
	DATETIME,
	/** JSON (criteria too) kept as its text. */
	JSON;

	/** The column value of an API value; a value of the wrong kind is refused with 4001. */
	public Object toDB(Field field, Object value) throws SDPAPIException
	{
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		try
		{
			switch (this)
			{
				case DATETIME:
					// A bare value is passed to LONG, so both {"value": "42"} and "42" store 42L.
					return value instanceof JSONObject ? ((JSONObject) value).getLong("value") : LONG.toDB(field, value);
				case LONG:
					// Strings are trimmed first, so " 42 " gives 42; a non-numeric string throws
					// NumberFormatException, which is an IllegalArgumentException and so ends in
					// the 4001 refusal.
					return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
				case INTEGER:
					return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
				case DOUBLE:
					return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
				case BOOLEAN:
					// Only true or false, in any case, is accepted; "yes" or "1" is refused with
					// 4001 rather than becoming false as Boolean.valueOf alone would make it.
					if (value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
					{
						return Boolean.valueOf(value.toString());
					}
					throw new IllegalArgumentException(value.toString());
				case CRITERIA:
				case JSON:
					if (value instanceof JSONObject || value instanceof JSONArray)
					{
						return value.toString();
					}
					throw new IllegalArgumentException(value.toString());
				default:
					return value.toString();
			}
		}
		catch (IllegalArgumentException | JSONException e)
		{
			// JSONException comes from a wrapped datetime whose value key is missing or not
			// numeric.
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/** The API value of a column value. */
	public Object fromDB(Object value)
	{
		if (value == null)
		{
			return JSONObject.NULL;
		}
		switch (this)
		{
			case LONG:
				return value.toString();
			case DATETIME:
				return new JSONObject().put("value", value.toString());
			case CRITERIA:
			case JSON:
				// Parsing the stored text again gives back a JSONObject or JSONArray, the same
				// kinds toDB accepted.
				return new JSONTokener(value.toString()).nextValue();
			default:
				return value;
		}
	}
}

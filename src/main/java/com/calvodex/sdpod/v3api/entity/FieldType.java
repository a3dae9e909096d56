package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The types of entity fields: how a value of the API (JSON) is stored in its column and read back.
 * Long values travel as strings in the API.
 */
public enum FieldType
{
	STRING, I18N_STRING, CRITERIA, LONG, INTEGER, DOUBLE, BOOLEAN;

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
				case LONG:
					return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
				case INTEGER:
					return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
				case DOUBLE:
					return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
				case BOOLEAN:
					if (value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
					{
						return Boolean.valueOf(value.toString());
					}
					throw new IllegalArgumentException(value.toString());
				default:
					return value.toString();
			}
		}
		catch (IllegalArgumentException e)
		{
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
		return this == LONG ? value.toString() : value;
	}
}

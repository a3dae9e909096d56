// Stand-in for the outside scripting engine, which no registry serves: a map value given as JSON text.
package com.zoho.deluge.util;

import java.util.Map;

import org.json.JSONObject;

public class FunctionsUtil
{
	public static Map<String, Object> tomap(String text)
	{
		return new JSONObject(text).toMap();
	}
}

// Stand-in for the outside scripting engine, which no registry serves: the engine's name of a data type as scripts write it
// (string, int, decimal, date, datetime, bool, map, list, void); other names upper-cased.
package com.zoho.workengine.parser.util;

public class BuiltInFunctions
{
	public static String getDelugeReturnType(String type)
	{
		switch (type.toLowerCase())
		{
			case "string": case "text": return "STRING";
			case "int": case "bigint": case "long": return "BIGINT";
			case "decimal": case "float": return "DECIMAL";
			case "datetime": case "timestamp": return "TIMESTAMP";
			case "bool": case "boolean": return "BOOLEAN";
			default: return type.toUpperCase();
		}
	}
}

// Stand-in for the outside SQL parse-tree library: a statement could not be parsed.
package com.adventnet.swissqlapi.sql.parser;

public class ParseException extends Exception
{
	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

// Stand-in for the outside SQL parse-tree library: a statement could not be converted.
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception
{
	public ConvertException(String message)
	{
		super(message);
	}
}

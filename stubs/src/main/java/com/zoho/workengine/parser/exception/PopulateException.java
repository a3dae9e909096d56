// Stand-in for the outside scripting engine, which no registry serves: a script refused by its parser or validator, with the
// line at fault.
package com.zoho.workengine.parser.exception;

public class PopulateException extends Exception
{
	private final int lineNumber;

	public PopulateException(String message, int lineNumber)
	{
		super(message);
		this.lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}
}

// Stand-in for the outside scripting engine, which no registry serves: a script that failed while it ran, with the line at
// fault.
package com.zoho.deluge.error;

import java.text.MessageFormat;

public class ExecutionException extends Exception
{
	private final int line;

	public ExecutionException(String message, int line)
	{
		super(message);
		this.line = line;
	}

	/** The failure of the message key with its arguments; code and type are not kept. */
	public static ExecutionException getInstance(int code, String type, String key, String[] arguments, int line)
	{
		String pattern = "argDataTypeMismatch".equals(key) ? "The value of the argument {0} is not of its data type"
				: "argDataTypeFormatError".equals(key) ? "The value of the argument {0} is not in the form of its data type" : key;
		return new ExecutionException(MessageFormat.format(pattern, (Object[]) arguments), line);
	}

	public int getLine()
	{
		return line;
	}
}

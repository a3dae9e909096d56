// Stand-in for the outside scripting engine, which no registry serves: a message that a script's info statement gave.
package com.zoho.deluge.error;

public class Logger
{
	private final String message;

	public Logger(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}

/*
 * An exception that carries a message and an optional cause, plus an int error code and a JSON
 * status message form, both set after construction.
 */
package com.adventnet.servicedesk;

import org.json.JSONObject;

/**
 * A refused or failed operation of the server, with an optional error code and the message to show.
 */
public class ServiceDeskException extends Exception
{
	/**
	 * Stays 0 until setErrorCode is called, and MailUtilities.logSendingError logs it as the code.
	 */
	private int errorCode;
	private JSONObject statusMessageForm;

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setStatusMessageForm(JSONObject statusMessageForm)
	{
		this.statusMessageForm = statusMessageForm;
	}
}

/*
 * A checked exception that carries a numeric error code along with its message and optional cause;
 * the code can also be changed after construction.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A failure of sending or fetching mail, with its error code (405 no mail server, 406 no
 * connection, 407 empty mailbox, 408 no To address, 410 portal retired or unlicensed, 18009-18013
 * sending failures, ...).
 */
public class MailException extends Exception
{
	private int errorCode;

	public MailException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public MailException(String message, Throwable cause)
	{
		// This constructor leaves the code at 0, so getErrorCode returns 0 until setErrorCode is
		// called.
		super(message, cause);
	}

	public MailException(String message, Throwable cause, int errorCode)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}

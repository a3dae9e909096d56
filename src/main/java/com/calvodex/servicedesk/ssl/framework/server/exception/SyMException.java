package com.calvodex.servicedesk.ssl.framework.server.exception;

/**
 * A refusal of the SSL tools, with its error code (800xx).
 */
public class SyMException extends Exception
{
	private final int errorCode;

	public SyMException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}

package com.adventnet.servicedesk;

/**
 * A refused or failed operation of the server, with an optional error code.
 */
public class ServiceDeskException extends Exception
{
	private int errorCode;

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
}

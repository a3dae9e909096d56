package com.adventnet.servicedesk;

/**
 * A refused or failed operation of the server, with an optional error code.
 */
public class ServiceDeskException extends Exception
{
	private String errorCode;

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}

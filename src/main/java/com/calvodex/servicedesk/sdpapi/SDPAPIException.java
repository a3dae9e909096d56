/*
 * Carries a message and, optionally, an error code; the one-argument constructor leaves the code
 * at 0.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * A refused call of the v1 API.
 */
public class SDPAPIException extends Exception
{
	private int errorCode;

	public SDPAPIException(String message)
	{
		super(message);
	}

	/** A refusal with the code of the v1 API's error answer (3001-3017). */
	public SDPAPIException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}

package com.calvodex.servicedesk.sdpapi;

/**
 * A refused call of the v1 API.
 */
public class SDPAPIException extends Exception
{
	public SDPAPIException(String message)
	{
		super(message);
	}
}

/*
 * Holds how one call is run as public mutable fields with no checks. Unset fields keep Java's
 * defaults: requestSource is null and every flag is false.
 */
package com.calvodex.sdpod.v3api;

/**
 * How a v3 call is run: whether it comes from a client, which client, and which checks it skips.
 */
public class APIRequestPolicy
{
	public enum RequestSourceEnum
	{
		SDP_CLIENT, MOBILE_CLIENT, EXTERNAL_CLIENT
	}

	public RequestSourceEnum requestSource;
	public boolean fromClient;
	public boolean skipAuthorization;
	public boolean skipBasicValidation;
}

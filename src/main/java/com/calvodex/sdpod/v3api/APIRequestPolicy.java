package com.calvodex.sdpod.v3api;

/**
 * How a v3 call is run: whether it comes from a client, and which checks it skips.
 */
public class APIRequestPolicy
{
	public boolean fromClient;
	public boolean skipAuthorization;
	public boolean skipBasicValidation;
}

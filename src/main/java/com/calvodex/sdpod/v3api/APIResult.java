/*
 * Wraps one response and passes both result methods to it, so the JSON body and the HTTP status
 * come from the same messages.
 */
package com.calvodex.sdpod.v3api;

/**
 * The result of a v3 call, around its response.
 */
public class APIResult
{
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er)
	{
		this.er = er;
	}

	public org.json.JSONObject getResultJSON(EntityOperation operation)
	{
		return er.getResultJSON(operation);
	}

	public int getFinalHttpStatusCode(EntityOperation operation)
	{
		return er.getFinalHttpStatusCode(operation);
	}
}

/*
 * Collects failure messages for one response. Any failure switches the status to FAILED, and the
 * first failure fixes the HTTP status.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The messages of one v3 call's response, failures with their status codes.
 */
public class EntityMessages
{
	private final JSONArray messages = new JSONArray();
	private MessageType status = MessageType.SUCCESS;
	private int httpStatus = 0;

	public void addFailure(SDPAPIException exception)
	{
		messages.put(exception.toMessageJSON());
		status = MessageType.FAILED;
		// Later failures keep the earlier status, so a 403 followed by a 404 stays 403. A failure
		// whose own status is 0 leaves the field open for the next one.
		httpStatus = httpStatus == 0 ? exception.getHttpStatus() : httpStatus;
	}

	public void addFailure(Exception exception)
	{
		if (exception instanceof SDPAPIException)
		{
			addFailure((SDPAPIException) exception);
			return;
		}
		// Other exceptions become a generic 4000 message with HTTP 400. A null message becomes the
		// text null through String.valueOf.
		messages.put(new JSONObject().put("status_code", 4000).put("type", "failed").put("message", String.valueOf(exception.getMessage())));
		status = MessageType.FAILED;
		httpStatus = httpStatus == 0 ? 400 : httpStatus;
	}

	public MessageType getStatus()
	{
		return status;
	}

	public JSONArray getMessages()
	{
		return messages;
	}

	/** The HTTP status of the first failure, or 0 where none. */
	public int getHttpStatus()
	{
		return httpStatus;
	}
}

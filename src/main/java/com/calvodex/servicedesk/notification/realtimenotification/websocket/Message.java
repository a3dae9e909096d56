/*
 * Describes one real-time message, fixing its absolute expiry time at construction, and renders it
 * as JSON per recipient user. NotificationUtil keeps unsent chat messages and drops them by
 * comparing getExpiryTime with the current time.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A real-time message: its text, how long it lives (milliseconds), who sent it, the module it
 * belongs to (a module of CommunicationLayerConfig.xml), the action the client takes, and the
 * record it is about.
 */
public class Message
{
	private final String message;
	/**
	 * This is an absolute time in epoch milliseconds, not a duration.
	 */
	private final long expiryTime;
	private final String fromUserId;
	private final String module;
	private final String action;
	private final String moduleId;

	public Message(String message, Long timeToLive, String fromUserId, String module, String action, String moduleId)
	{
		this.message = message;
		// A time-to-live of 5000 made at 1,000,000 gives 1,005,000; a null timeToLive throws
		// NullPointerException on unboxing.
		this.expiryTime = System.currentTimeMillis() + timeToLive;
		this.fromUserId = fromUserId;
		this.module = module;
		this.action = action;
		this.moduleId = moduleId;
	}

	public String getModule()
	{
		return module;
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	/** The message as the client of the given user receives it. */
	public JSONObject getMessageJSON(String toUserId)
	{
		// org.json's put with a null value removes the key, so a null sender, action or module id
		// leaves that key out of the JSON rather than writing null.
		return new JSONObject().put("message", message).put("module", module).put("action", action).put("module_id", moduleId).put("from", fromUserId).put("to", toUserId)
				.put("expiry_time", expiryTime);
	}
}

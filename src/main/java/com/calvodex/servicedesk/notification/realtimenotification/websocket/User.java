/*
 * Pairs a signed-in user id with the HTTP session id its notification socket came from.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

/**
 * A signed-in user with a notification socket: the user id and the id of the HTTP session the socket belongs to.
 */
public class User
{
	private final String id;
	private final String sessionId;

	public User(String id, String sessionId)
	{
		this.id = id;
		this.sessionId = sessionId;
	}

	public String getId()
	{
		return id;
	}

	public String getSessionId()
	{
		return sessionId;
	}
}

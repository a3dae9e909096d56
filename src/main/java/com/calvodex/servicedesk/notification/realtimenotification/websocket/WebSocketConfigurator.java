/*
 * Runs during each WebSocket handshake, reading the "userID" attribute of the HTTP session. When
 * the attribute is there, it stores a User under User's class name in the endpoint config's user
 * properties and registers that User with NotificationUtil.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Takes the signed-in user from the HTTP session at the handshake: the User goes into the socket's
 * user properties and into the memory of signed-in users. A handshake without a signed-in user gets
 * no User.
 */
public class WebSocketConfigurator extends ServerEndpointConfig.Configurator
{
	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
	{
		// Clearing first keeps a User left by an earlier handshake from standing in for this one
		// when this handshake has no signed-in user.
		config.getUserProperties().remove(User.class.getName());
		// The cast is needed because getHttpSession returns Object; the session is null when the
		// request had no HTTP session.
		HttpSession session = (HttpSession) request.getHttpSession();
		Object userId = session == null ? null : session.getAttribute("userID");
		if (userId != null)
		{
			User user = new User(userId.toString(), session.getId());
			config.getUserProperties().put(User.class.getName(), user);
			NotificationUtil.getInstance().addUser(user);
		}
	}
}

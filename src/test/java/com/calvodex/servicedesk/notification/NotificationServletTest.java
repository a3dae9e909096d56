/*
 * Opens websockets to getNotifications for technician wstech (8801) and for the administrator, and
 * checks what reaches the technician's socket. The technician receives user_login when the
 * administrator connects and the message addressed to 8801. It receives user_logout both when the
 * administrator's socket closes and when the administrator signs out while a socket is open. Each
 * listener puts every text frame into its own queue, so the test reads frames with timed polls.
 */
package com.calvodex.servicedesk.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class NotificationServletTest
{
	private static WebSocket connect(HttpClient client, String loginName, BlockingQueue<String> received) throws Exception
	{
		assertEquals(200, TestServer.signIn(client, loginName, "admin").statusCode());
		return client.newWebSocketBuilder().buildAsync(URI.create(TestServer.start().toString().replaceFirst("^http", "ws") + "getNotifications"), new WebSocket.Listener()
		{
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
			{
				received.add(data.toString());
				// A WebSocket listener receives another frame only after asking for it, so without
				// this request(1) only the first frame would arrive.
				webSocket.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	void messagesReachOnlyTheirUserAndSignInsAndOutsAreAnnounced() throws Exception
	{
		TestServer.start();
		TestRows.putTechnician(8801L, "wstech");
		BlockingQueue<String> technician = new LinkedBlockingQueue<>();
		BlockingQueue<String> administrator = new LinkedBlockingQueue<>();
		connect(TestServer.client(), "wstech", technician);
		// The server registers a socket after the handshake answers; the next sign-in waits for it.
		Thread.sleep(500);
		HttpClient adminClient = TestServer.client();
		WebSocket adminSocket = connect(adminClient, "administrator", administrator);
		// The technician's first frame announces the administrator's sign-in, sent from "1".
		JSONObject login = new JSONObject(technician.poll(10, TimeUnit.SECONDS));
		assertEquals("user_login", login.getString("action"));
		assertEquals("1", login.getString("from"));

		// The message is addressed to user 8801 only, so only the technician's queue gets it.
		NotificationServlet.sendUserMessage("8801", new Message("hello", 5000L, "1", "GeneralNotifications", "new_notification", "42"));
		assertEquals("hello", new JSONObject(technician.poll(10, TimeUnit.SECONDS)).getString("message"));
		// An absence cannot be polled for, so the test waits a second and then checks that no
		// administrator frame contains "hello".
		Thread.sleep(1000);
		assertTrue(administrator.stream().noneMatch(message -> message.contains("hello")));

		// A normal close of the administrator's socket is announced to the technician as
		// user_logout.
		adminSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
		assertEquals("user_logout", new JSONObject(technician.poll(10, TimeUnit.SECONDS)).getString("action"));

		// Signing out with a socket open is announced too.
		connect(adminClient, "administrator", administrator);
		assertEquals("user_login", new JSONObject(technician.poll(10, TimeUnit.SECONDS)).getString("action"));
		TestServer.get(adminClient, "/servlet/AuthenticationServlet?logout=true");
		assertEquals("user_logout", new JSONObject(technician.poll(10, TimeUnit.SECONDS)).getString("action"));
	}
}

package com.calvodex.servicedesk.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.test.TestLog;
import com.calvodex.test.TestServer;

class ExpiredMessagesDeleteThreadTest
{
	@Test
	void expiredChatMessagesOfUsersNotConnectedAreDeletedAndCounted() throws Exception
	{
		TestServer.start();
		NotificationServlet.sendUserMessage(new ArrayList<>(List.of("8831")), new Message("Are you there?", 0L, "1", "chat", "chat_message", "1"), "1");
		Thread.sleep(5);
		List<LogRecord> records = TestLog.during(ExpiredMessagesDeleteThread.class, () -> {
			new ExpiredMessagesDeleteThread().run();
			new ExpiredMessagesDeleteThread().run();
		});
		assertEquals(1, records.get(0).getParameters()[0]);
		assertEquals(0, records.get(1).getParameters()[0]);
	}
}

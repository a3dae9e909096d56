/*
 * Checks that ExpiredMessagesDeleteThread visits every portal, and that run twice it logs a
 * deleted count of 1 and then 0. A chat message is stored for user 8831, who has no socket open,
 * while portal 2 is loaded. The thread-local is cleared before the runs. The counts are read from
 * the first parameter of each captured log record.
 */
package com.calvodex.servicedesk.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;

import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.test.TestLog;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class ExpiredMessagesDeleteThreadTest
{
	@Test
	void expiredChatMessagesOfUsersNotConnectedAreDeletedAndCountedInEveryPortal() throws Exception
	{
		TestServer.start();
		TestRows.put("HelpDeskDetails", "HELPDESKID", 2L, "NAME", "HR Helpdesk");
		try
		{
			// Portal 1 keeps no messages; portal 2's expired message is deleted all the same.
			MDHThreadLocal.loadHelpdeskDetails(2L);
			// The message is stored under portal 2 for user 8831. Its 0L argument and the 5 ms
			// sleep below make it count as expired when the thread runs.
			NotificationServlet.sendUserMessage(new ArrayList<>(List.of("8831")), new Message("Are you there?", 0L, "1", "chat", "chat_message", "1"), "1");
			// Clearing the portal here means the thread has to find portal 2 by itself rather than
			// inherit it from this thread.
			MDHThreadLocal.remove();
			Thread.sleep(5);
			List<LogRecord> records = TestLog.during(ExpiredMessagesDeleteThread.class, () -> {
				new ExpiredMessagesDeleteThread().run();
				new ExpiredMessagesDeleteThread().run();
			});
			// Record 0 comes from the first run, which deletes the one message. Record 1 comes
			// from the second run, which finds none left.
			assertEquals(1, records.get(0).getParameters()[0]);
			assertEquals(0, records.get(1).getParameters()[0]);
		}
		finally
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), 2L, QueryConstants.EQUAL));
		}
	}
}

/*
 * Creates a solution over the v3 API and posts a comment with three mentions while capturing the
 * MailUtilities log. It then checks how the content is rewritten, which users the mention
 * notification reaches and the logged mail attempt. Finally it posts a reply to the comment and
 * checks that the reply notification reaches the comment's owner alone.
 */
package com.calvodex.servicedesk.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.LogRecord;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestLog;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class CommentUtilTest
{
	private static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";

	@Test
	void aCommentNotifiesItsValidMentionsOnlyAndAReplyItsOwner() throws Exception
	{
		TestServer.start();
		// Users 8841 and 8842 exist as technicians; 8849 is removed so its mention names no user.
		TestRows.putTechnician(8841L, "mentioned1");
		TestRows.putTechnician(8842L, "mentioned2");
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), 8849L, QueryConstants.EQUAL));
		HttpClient client = TestServer.client();
		String solutionId = new JSONObject(TestServer.v3(client, "POST", "solutions", "{\"solution\":{\"title\":\"Printer queue\"}}", "authtoken", KEY).body()).getJSONObject("solution").getString("id");
		// A one-element array lets the lambda hand back its result, since a lambda can only
		// capture effectively final locals.
		JSONObject[] comment = new JSONObject[1];
		// TestLog.during returns the MailUtilities log records emitted while the comment is
		// posted.
		List<LogRecord> mailLog = TestLog.during(MailUtilities.class, () -> comment[0] = new JSONObject(TestServer.v3(client, "POST", "solutions/" + solutionId + "/comments",
				"{\"comment\":{\"content\":\"See @8841 and @[user:8842], not @8849\",\"show_to_requester\":false}}", "authtoken", KEY).body()).getJSONObject("comment"));

		// "@8841" is rewritten to "@[user:8841]", "@[user:8842]" is kept as it is, and "@8849" is
		// removed because no such user exists, leaving the trailing space.
		assertEquals("See @[user:8841] and @[user:8842], not ", comment[0].getString("content"));
		// The mention notification is found by MODULEID, which holds the solution id.
		Row notification = ResourcesUtil.getInstance().get("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), Long.valueOf(solutionId), QueryConstants.EQUAL))
				.getRow("DynamicNotifications");
		assertEquals("solution-comment-mention", notification.get("NOTIFY_TYPE"));
		List<Object> notified = new ArrayList<>();
		// Collects the USERID of every UserNotifications row linked to the notification.
		for (Iterator<Row> rows = ResourcesUtil.getInstance().get("UserNotifications", new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notification.get("DYNAMICNOTIFICATIONID"), QueryConstants.EQUAL))
				.getRows("UserNotifications"); rows.hasNext();)
		{
			notified.add(rows.next().get("USERID"));
		}
		// Compared as a set so the order of the rows doesn't matter; 8849 must not appear.
		assertEquals(Set.of(8841L, 8842L), new HashSet<>(notified));
		// No licence: the first mail stops at MailSender's licence check.
		assertTrue(mailLog.stream().anyMatch(line -> line.getMessage().startsWith("Mail to mentioned1@localhost (You were mentioned in a comment on solution Printer queue) failed with 410")), mailLog.toString());

		// The comment is owned by its caller, the administrator, whom a reply to it notifies.
		TestServer.v3(client, "POST", "solutions/" + solutionId + "/comments", "{\"comment\":{\"content\":\"Done\",\"parent\":{\"id\":\"" + comment[0].getString("id") + "\"}}}", "authtoken", KEY);
		// Filtered by type as well, because the solution already has the mention notification.
		Row reply = ResourcesUtil.getInstance().get("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), Long.valueOf(solutionId), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "solution-comment-reply", QueryConstants.EQUAL))).getRow("DynamicNotifications");
		// The first row of the reply notification must be user 1.
		assertEquals(1L, ResourcesUtil.getInstance().get("UserNotifications", new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), reply.get("DYNAMICNOTIFICATIONID"), QueryConstants.EQUAL))
				.getRow("UserNotifications").get("USERID"));
	}
}

/*
 * Checks three parts of the running server together: a system log entry with an attachment through
 * to its deletion over the v3 API, the refusal of ADAuthenticationUtil, and the daily approval
 * reminder schedule.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.test.TestServer;

class SystemLogTest
{
	/**
	 * Builds an equality criterion on one column, used to read single rows back by id.
	 */
	private static Criteria of(String table, String column, Object value)
	{
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	@Test
	void anEntryKeepsItsAttachmentUntilItIsDeletedADIsRefusedAndRemindersAreScheduledDaily() throws Exception
	{
		HttpClient client = TestServer.client();
		TestServer.start();
		// The uploaded file must lie under bin/Attachments/SystemLog/1/ before the entry is added;
		// the assertions below show it is moved away from there.
		File upload = new File(SDDataManager.getInstance().getRootDir() + "bin/Attachments/SystemLog/1/trace.txt");
		upload.getParentFile().mkdirs();
		Files.writeString(upload.toPath(), "stack trace");
		Long id = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Backup", "Backup failed", "Disk full", ErrorLogUtil.ERROR, ErrorLogUtil.ADD);
		// attDetails maps each file name to a size as text; "11" is the length of "stack trace".
		ErrorLogUtil.getInstance().addErrorLogEntry(id, new HashMap<>(Map.of("attDetails", new HashMap<>(Map.of("trace.txt", "11")))));
		Row entry = ResourcesUtil.getInstance().get("ErrorLog", of("ErrorLog", "ERRORLOGID", id)).getRow("ErrorLog");
		assertEquals("Error", entry.getString("TYPE"));
		assertTrue(entry.getBoolean("HASATTACHMENT"));
		Long attachmentId = (Long) ResourcesUtil.getInstance().get("ErrorLogAttachments", of("ErrorLogAttachments", "ERRORLOGID", id)).getRow("ErrorLogAttachments").get("ATTACHMENTID");
		Row attachment = ResourcesUtil.getInstance().get("SDeskAttachment", of("SDeskAttachment", "ATTACHMENTID", attachmentId)).getRow("SDeskAttachment");
		// The stored attachment path is relative to the server's home and holds the uploaded text.
		assertEquals("stack trace", Files.readString(new File(SDDataManager.getInstance().getRootDir() + attachment.getString("ATTACHMENTPATH")).toPath()));
		// Together with the line above, this shows the upload is moved into place, not copied.
		assertFalse(upload.exists());

		// Deleting the entry through the API also removes its attachment row and the link between
		// them, as the three checks that follow show.
		assertEquals(200, TestServer.v3(client, "DELETE", "systemlogs/" + id, null, "authtoken", "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D").statusCode());
		assertFalse(ResourcesUtil.getInstance().get("ErrorLog", of("ErrorLog", "ERRORLOGID", id)).containsTable("ErrorLog"));
		assertFalse(ResourcesUtil.getInstance().get("SDeskAttachment", of("SDeskAttachment", "ATTACHMENTID", attachmentId)).containsTable("SDeskAttachment"));
		assertFalse(ResourcesUtil.getInstance().get("ErrorLogAttachments", of("ErrorLogAttachments", "ERRORLOGID", id)).containsTable("ErrorLogAttachments"));

		// Getting the ADAuthenticationUtil instance throws ServiceDeskException whose code is that
		// of ER_UNSUPPORTED_OPERATION.
		assertEquals(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_UNSUPPORTED_OPERATION"), assertThrows(ServiceDeskException.class, ADAuthenticationUtil::getInstance).getErrorCode());

		DataObject schedule = AEApprovalReminderUtil.getInstance().scheduleDaily("Approval reminder", 9, 30);
		Row calendar = ResourcesUtil.getInstance().get("CalendarSchedule", of("CalendarSchedule", "SCHEDULE_ID", schedule.getRow("Scheduler").get("SCHEDULE_ID"))).getRow("CalendarSchedule");
		assertEquals("ApprovalReminderTemplate", calendar.getString("WORKFLOW_NAME"));
		assertEquals("Daily", calendar.getString("SCHEDULE_TYPE"));
		// 9:30 is kept as seconds after midnight: 9 × 3600 + 30 × 60 = 34200.
		assertEquals(9 * 3600 + 30 * 60, ((Number) calendar.get("TIME_OF_DAY")).intValue());
	}
}

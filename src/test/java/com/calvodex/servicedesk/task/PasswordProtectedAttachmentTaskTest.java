package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.test.TestRows;

import net.lingala.zip4j.ZipFile;

class PasswordProtectedAttachmentTaskTest
{
	/** The attachment's file, written, and its row in the portal. */
	private static File attachment(long id, long portal, String name) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), id, QueryConstants.EQUAL));
		File file = new File(SDDataManager.getInstance().getRootDir(), "tmp/attachments/" + name);
		new File(file.getPath() + ".zip").delete();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "secret " + name);
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("ATTACHMENTID", id);
		row.set("ATTACHMENTPATH", "tmp/attachments/" + name);
		row.set("HELPDESKID", portal);
		rows.addRow(row);
		ResourcesUtil.getInstance().add(rows);
		return file;
	}

	@Test
	void attachmentIsZippedWithItsPortalsPasswordAndBackAsTheSettingSays() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		TestRows.put("HelpDeskDetails", "HELPDESKID", 2L, "NAME", "HR Helpdesk");
		try
		{
			Criteria attachment = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), 9401L, QueryConstants.EQUAL);
			File file = attachment(9401L, 1L, "notes.txt");
			File zip = new File(file.getPath() + ".zip");
			attachment(9402L, 2L, "memo.txt");

			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_PROTECTED_ATTACHMENTS", "AttachmentConfig", "true");
			new PasswordProtectedAttachmentTask().executeTask(new TaskContext(3L, 3L));
			assertFalse(file.exists());
			assertTrue(new ZipFile(zip).isEncrypted());
			for (long id = 9401L; id <= 9402L; id++)
			{
				Object auth = DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), id, QueryConstants.EQUAL), "AUTHENTICATIONID");
				assertEquals(id - 9400L, ((Number) DBUtilities.getInstance().getResultObject("AttachmentAuthConfig", new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), auth, QueryConstants.EQUAL), "HELPDESKID")).longValue());
			}

			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_PROTECTED_ATTACHMENTS", "AttachmentConfig", "false");
			new PasswordProtectedAttachmentTask().executeTask(new TaskContext(3L, 3L));
			assertEquals("secret notes.txt", Files.readString(file.toPath()));
			assertFalse(zip.exists());
			assertNull(DBUtilities.getInstance().getResultObject("SDeskAttachment", attachment, "AUTHENTICATIONID"));
			assertFalse(ResourcesUtil.getInstance().get("AttachmentAuthConfig", null).containsTable("AttachmentAuthConfig"));
		}
		finally
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), 2L, QueryConstants.EQUAL));
		}
	}
}

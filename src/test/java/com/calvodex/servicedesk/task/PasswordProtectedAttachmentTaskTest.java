package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import net.lingala.zip4j.ZipFile;

class PasswordProtectedAttachmentTaskTest
{
	@Test
	void attachmentIsZippedWithAPasswordAndBackAsTheSettingSays() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		Criteria attachment = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), 9401L, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(attachment);
		File file = new File(SDDataManager.getInstance().getRootDir(), "tmp/attachments/notes.txt");
		File zip = new File(file.getPath() + ".zip");
		zip.delete();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "secret notes");
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("ATTACHMENTID", 9401L);
		row.set("ATTACHMENTPATH", "tmp/attachments/notes.txt");
		row.set("HELPDESKID", 1L);
		rows.addRow(row);
		ResourcesUtil.getInstance().add(rows);

		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_PROTECTED_ATTACHMENTS", "AttachmentConfig", "true");
		new PasswordProtectedAttachmentTask().executeTask(new TaskContext(3L, 3L));
		assertFalse(file.exists());
		assertTrue(new ZipFile(zip).isEncrypted());
		assertNotNull(DBUtilities.getInstance().getResultObject("SDeskAttachment", attachment, "AUTHENTICATIONID"));

		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_PROTECTED_ATTACHMENTS", "AttachmentConfig", "false");
		new PasswordProtectedAttachmentTask().executeTask(new TaskContext(3L, 3L));
		assertEquals("secret notes", Files.readString(file.toPath()));
		assertFalse(zip.exists());
		assertNull(DBUtilities.getInstance().getResultObject("SDeskAttachment", attachment, "AUTHENTICATIONID"));
		assertFalse(ResourcesUtil.getInstance().get("AttachmentAuthConfig", null).containsTable("AttachmentAuthConfig"));
	}
}

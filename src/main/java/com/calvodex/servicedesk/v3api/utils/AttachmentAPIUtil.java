/*
 * Moves attachment files for the v3 API between uploads and records. An upload is found by id in
 * TmpAttachments and resolved to a file. handleAttachments copies a file into the record's folder
 * under a free name, writes the attachment row and the link row in one add call, logs the file
 * write and returns the new id. A password-protected zip is opened with a stored password and one
 * entry is taken out of it.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import net.lingala.zip4j.ZipFile;

/**
 * Attachments of the v3 API: files uploaded ahead of the record they go with (TmpAttachments), and
 * files attached to a record.
 */
public class AttachmentAPIUtil
{
	private static final AttachmentAPIUtil ATTACHMENT_API_UTIL = new AttachmentAPIUtil();

	public static AttachmentAPIUtil getInstance()
	{
		return ATTACHMENT_API_UTIL;
	}

	/** The file of an uploaded attachment, its PATH resolved from the server home. */
	public File getUploadedTmpFile(Long attachmentId) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("TmpAttachments", new Criteria(Column.getColumn("TmpAttachments", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getRow("TmpAttachments");
		if (row == null)
		{
			throw new IOException("No uploaded attachment " + attachmentId);
		}
		return new File(InlineImageUtil.getAbsolutePath(row.getString("PATH")));
	}

	/** Takes the file out of the attachment's password-protected zip, opened with the password of the AttachmentAuthConfig row, into the folder. */
	public boolean unzipEncryptedFile(String filePath, Long authenticationID, String destinationDir, String fileName) throws Exception
	{
		// The zip's name comes from AttachmentUtil rather than from filePath itself; the try block
		// closes the zip even when extraction fails.
		try (ZipFile zip = new ZipFile(AttachmentUtil.getInstance().getPasswordProtectedFileName(filePath), AttachmentUtil.getInstance().getAuthenticationPassword(authenticationID)))
		{
			zip.extractFile(fileName, destinationDir);
		}
		// Failures throw, so this never returns false.
		return true;
	}

	/**
	 * Attaches a copy of the file (under fileName, else its own name) to the entity's record through the attachments field:
	 * the copy in fileAttachments/<entities>/<record id>/ under the server home, an SDeskAttachment row (of the password
	 * authenticationId where the copy is protected, of the portal helpdeskId, else the request's), and a row of the field's
	 * mapping table. The response holds the attachment's id, or the failure.
	 */
	public EntityOrRelationshipResponse handleAttachments(File file, String fileName, Long authenticationId, Entity entity, Long entityId, Field field, Long userId, Long helpdeskId)
	{
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(field.getRefEntityName());
		try
		{
			// The display name stays as given even when the stored copy gets a different name.
			String name = fileName == null ? file.getName() : fileName;
			String folder = "fileAttachments" + File.separator + entity.getPluralName() + File.separator + entityId;
			String storedName = name;
			File stored = new File(InlineImageUtil.getAbsolutePath(folder), storedName);
			// Names already in use get a counter prefix: with report.pdf and 1_report.pdf present,
			// the copy is stored as 2_report.pdf.
			for (int i = 1; stored.exists(); i++)
			{
				storedName = i + "_" + name;
				stored = new File(InlineImageUtil.getAbsolutePath(folder), storedName);
			}
			stored.getParentFile().mkdirs();
			Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			DataObject rows = DataAccessUtil.getInstance().constructDataObject();
			Row attachment = new Row(field.getRefEntity().getTableName());
			// The stored path is relative to the server home, in the same way getUploadedTmpFile
			// resolves PATH.
			attachment.set("ATTACHMENTPATH", folder + File.separator + storedName);
			attachment.set("FILENAME", name);
			attachment.set("AUTHENTICATIONID", authenticationId);
			// Without a helpdesk id, the current thread's helpdesk from MDHThreadLocal is used.
			attachment.set("HELPDESKID", helpdeskId == null ? MDHThreadLocal.getHelpdesk() : helpdeskId);
			rows.addRow(attachment);
			Row link = new Row(field.getMappingTable());
			link.set(entity.getIdColumn(), entityId);
			link.set(field.getRefEntity().getIdColumn(), attachment.get(field.getRefEntity().getIdColumn()));
			rows.addRow(link);
			// Both rows are in one DataObject, so they are added in a single call.
			DataAccessUtil.getInstance().add(rows);
			// The logged size is that of the stored copy, read after the copy is made.
			SDPAPIUtil.logFileIO(null, name, stored.length(), folder, userId, entity.getName(), null, true);
			EntityBeanObject bean = EntityBeanObject.getNewBeanObject(field.getRefEntity());
			// The id is returned as text.
			bean.put("id", String.valueOf(attachment.get(field.getRefEntity().getIdColumn())));
			bean.put("name", name);
			response.setData(bean);
		}
		catch (Exception e)
		{
			// Any failure, including one while copying, is put in the response instead of being
			// thrown.
			response.getMessages().addFailure(e);
		}
		return response;
	}

	public static void deleteTmpFile(File file) throws IOException
	{
		// A file that does not exist is not an error.
		Files.deleteIfExists(file.toPath());
	}
}

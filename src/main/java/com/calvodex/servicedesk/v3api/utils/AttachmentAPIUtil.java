package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import net.lingala.zip4j.ZipFile;

/**
 * Attachments of the v3 API: files uploaded ahead of the record they go with (TmpAttachments).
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
		try (ZipFile zip = new ZipFile(AttachmentUtil.getInstance().getPasswordProtectedFileName(filePath), AttachmentUtil.getInstance().getAuthenticationPassword(authenticationID)))
		{
			zip.extractFile(fileName, destinationDir);
		}
		return true;
	}

	public static void deleteTmpFile(File file) throws IOException
	{
		Files.deleteIfExists(file.toPath());
	}
}

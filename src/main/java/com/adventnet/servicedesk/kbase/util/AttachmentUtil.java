package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Helpers for sending files to browsers, and for attachment files (SDeskAttachment) kept as
 * password-protected zips: each portal's password is a row of AttachmentAuthConfig, encrypted with
 * the crypto key, and an attachment's AUTHENTICATIONID names the one its zip was made with.
 */
public class AttachmentUtil
{
	private static final AttachmentUtil ATTACHMENT_UTIL = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return ATTACHMENT_UTIL;
	}

	/** The Content-Disposition value for the file: attachment, or inline, with its name encoded for any browser. */
	public String getFileName(String fileName, String userAgent, boolean inline)
	{
		// URLEncoder writes spaces as +, which browsers would show literally, so they become %20:
		// "a b.txt" gives "a%20b.txt" in both filename and filename*.
		String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		return (inline ? "inline" : "attachment") + "; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded;
	}

	public String getContentType(String extension)
	{
		// The placeholder base name lets the guess rest on the extension alone; zip gets
		// application/zip where the JDK gives nothing, and anything else unknown gets
		// octet-stream.
		String contentType = URLConnection.guessContentTypeFromName("file." + extension);
		return contentType != null ? contentType : "zip".equalsIgnoreCase(extension) ? "application/zip" : "application/octet-stream";
	}

	/** Whether attachment files are kept as password-protected zips: AttachmentConfig PASSWORD_PROTECTED_ATTACHMENTS is true. */
	public boolean isAttachmentsStoredAsPasswordProtected() throws Exception
	{
		// Any value but "true" in any case, null included, means attachments are not protected.
		return Boolean.parseBoolean(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("PASSWORD_PROTECTED_ATTACHMENTS"));
	}

	/**
	 * The id of the password that protects the request portal's attachments, a new random one where
	 * the portal has none yet; null while attachments are not protected.
	 */
	public Long getAuthenticationIDForHelpDesk() throws Exception
	{
		if (!isAttachmentsStoredAsPasswordProtected())
		{
			return null;
		}
		Criteria portal = new Criteria(Column.getColumn("AttachmentAuthConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		Row auth = DataAccessUtil.getInstance().get("AttachmentAuthConfig", portal).getRow("AttachmentAuthConfig");
		// The first call for a portal creates its row with an encrypted random UUID as the
		// password; later calls reuse it, so all zips of a portal share one password.
		if (auth == null)
		{
			DataObject config = ResourcesUtil.getInstance().constructDataObject();
			auth = new Row("AttachmentAuthConfig");
			auth.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			auth.set("PASSWORD", CryptoUtil.encrypt(UUID.randomUUID().toString()));
			config.addRow(auth);
			ResourcesUtil.getInstance().add(config);
		}
		return auth.getLong("ID");
	}

	/** The password of the AttachmentAuthConfig row. */
	public char[] getAuthenticationPassword(Long authenticationID) throws Exception
	{
		Row auth = DataAccessUtil.getInstance().get("AttachmentAuthConfig", new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), authenticationID, QueryConstants.EQUAL)).getFirstRow("AttachmentAuthConfig");
		// The stored password is decrypted and returned as a char array, the form zip4j's ZipFile
		// takes.
		return CryptoUtil.decrypt(auth.getString("PASSWORD")).toCharArray();
	}

	/** The path of an attachment, resolved from the server home. */
	public String getAbsolutePath(String path)
	{
		return InlineImageUtil.getAbsolutePath(path);
	}

	/** Where the password-protected zip of an attachment file is kept. */
	public String getPasswordProtectedFileName(String filePath)
	{
		// The zip sits beside the file with .zip appended, so a/b.pdf becomes a/b.pdf.zip.
		return filePath + ".zip";
	}

	public boolean isPasswordProtectedZipFileExist(String filePath)
	{
		return new File(getPasswordProtectedFileName(filePath)).exists();
	}

	/** Takes the file of this name out of the attachment's password-protected zip, beside the zip. */
	public File unzipEncryptedFile(String filePath, Long authenticationID, String fileName) throws Exception
	{
		String folder = new File(filePath).getParent();
		AttachmentAPIUtil.getInstance().unzipEncryptedFile(filePath, authenticationID, folder, fileName);
		// The returned File is only built from the folder and the name; it exists only if the
		// extraction wrote it.
		return new File(folder, fileName);
	}

	public boolean deleteAttachmentFile(String path)
	{
		// Returns false where the file is missing or cannot be deleted, rather than throwing.
		return new File(path).delete();
	}

	/** Replaces the attachment file by a zip protected with the portal's password, and records which password that is. */
	public void makePasswordProtectedAttachment(String filePath, Long attachmentID) throws Exception
	{
		Long authenticationID = getAuthenticationIDForHelpDesk();
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		// Each entry is encrypted with AES under the portal's password.
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		// Try-with-resources closes the zip before the row is updated and the plain file is
		// deleted.
		try (ZipFile zip = new ZipFile(getPasswordProtectedFileName(filePath), getAuthenticationPassword(authenticationID)))
		{
			zip.addFile(new File(filePath), parameters);
		}
		UpdateQuery query = new UpdateQueryImpl("SDeskAttachment");
		query.setUpdateColumn("AUTHENTICATIONID", authenticationID);
		query.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(query);
		// The plain file is removed last, after both the zip and the AUTHENTICATIONID update have
		// succeeded; an exception earlier leaves it in place.
		deleteAttachmentFile(filePath);
	}
}

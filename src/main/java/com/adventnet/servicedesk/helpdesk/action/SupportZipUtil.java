/*
 * Backs the contact-support form. fillSupportBean puts the user's details on the request for the
 * form, and sendMail builds the mail from the submitted parameters and hands it to MailSender.
 * getSupportMail writes a new zip of every file directly inside the logs folder of the server home
 * and attaches its path, so each send leaves a new zip in tmp. Sending failures come back as a
 * string, but failures while building the mail or the zip are thrown.
 */
package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

/**
 * The contact-support form: filled with the signed-in user's details, and sent as a mail to
 * support (GlobalConfig Support.SUPPORT_MAIL_ADDRESS) with a zip of the server logs.
 */
public class SupportZipUtil
{
	private static final Logger LOGGER = Logger.getLogger(SupportZipUtil.class.getName());
	private static final SupportZipUtil SUPPORT_ZIP_UTIL = new SupportZipUtil();

	public static SupportZipUtil getInstance()
	{
		return SUPPORT_ZIP_UTIL;
	}

	/** Sets the form's request attributes: the user's name (userName) and mail address (emailId). */
	public void fillSupportBean(SDRequestWrapper request) throws Exception
	{
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		request.setAttribute("userName", AuthUtil.getUserCredential().getLoginName());
		DataObject contact = util.getUserFromLRUCache(util.getUserId());
		// Falls back to an empty address where the user's cached contact has no AaaContactInfo
		// table.
		request.setAttribute("emailId", contact.containsTable("AaaContactInfo") ? contact.getFirstValue("AaaContactInfo", "EMAILID") : "");
	}

	/** Sends the form's mail (parameters subject, description, emailId, phone); "success", or the reason it failed. */
	public String sendMail(SDRequestWrapper request) throws Exception
	{
		OutgoingMail mail = getSupportMail(request);
		try
		{
			// Only the send itself is inside the try; an error from getSupportMail above reaches
			// the caller.
			MailSender.getInstance().sendMail(mail);
			return "success";
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "The support mail could not be sent", e);
			// The reason is the exception's message, so one without a message gives "failure:
			// null".
			return "failure: " + e.getMessage();
		}
	}

	/** The support mail of the form, with the zip of the server logs attached. */
	public OutgoingMail getSupportMail(SDRequestWrapper request) throws Exception
	{
		// Falls back to support@localhost where Support.SUPPORT_MAIL_ADDRESS is unset.
		String to = GlobalConfigUtil.getInstance().getGlobalConfigValue("SUPPORT_MAIL_ADDRESS", "Support", "support@localhost");
		// The contact details go at the end of the description; a missing parameter shows as
		// "null" in the text.
		String description = request.getParameter("description") + "\n\nContact: " + request.getParameter("emailId") + " " + String.valueOf(request.getParameter("phone"));
		return new OutgoingMailBuilder().setToAddress(to).setSender(request.getParameter("emailId")).setTitle(request.getParameter("subject")).setDescription(description)
				.setContentType("text/plain").buildWithAttachments(new String[] {createSupportZip()});
	}

	/** <server home>/tmp/support_<time>.zip of the files in <server home>/logs. */
	private String createSupportZip() throws IOException
	{
		// getRootDir() is joined to "tmp" by plain concatenation, so it must end with a separator;
		// the time in milliseconds keeps the names apart.
		File zip = new File(SDDataManager.getInstance().getRootDir() + "tmp", "support_" + System.currentTimeMillis() + ".zip");
		zip.getParentFile().mkdirs();
		// Takes only plain files, not subfolders; listFiles gives null where logs is missing, and
		// the loop then adds nothing, leaving an empty zip.
		File[] logs = new File(SDDataManager.getInstance().getRootDir(), "logs").listFiles(File::isFile);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File log : logs == null ? new File[0] : logs)
			{
				// Entries sit under logs/ in the zip, by file name.
				out.putNextEntry(new ZipEntry("logs/" + log.getName()));
				Files.copy(log.toPath(), out);
				out.closeEntry();
			}
		}
		// The stream is closed by this point, so the zip is complete when it is attached.
		return zip.getPath();
	}
}

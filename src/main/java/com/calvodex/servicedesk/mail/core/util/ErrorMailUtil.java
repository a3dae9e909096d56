/*
 * Collects every regular file in the error mail folder into one new zip under the server's tmp
 * folder and returns the zip's path. Subfolders are skipped. The mails are copied, not moved, so
 * they stay in place. The current time in milliseconds in the zip's name keeps successive zips
 * apart.
 */
package com.calvodex.servicedesk.mail.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The mails the server could not process, kept as files in <server home>/errormails.
 */
public class ErrorMailUtil
{
	private static final ErrorMailUtil ERROR_MAIL_UTIL = new ErrorMailUtil();

	public static ErrorMailUtil getInstance()
	{
		return ERROR_MAIL_UTIL;
	}

	/** A zip of the error mails in <server home>/tmp, or null where there are none. */
	public String createErrorMailZip() throws IOException
	{
		File[] mails = new File(SDDataManager.getInstance().getRootDir(), "errormails").listFiles(File::isFile);
		// listFiles gives null when the folder is missing or unreadable, so that case also returns
		// null and no zip is made.
		if (mails == null || mails.length == 0)
		{
			return null;
		}
		File zip = new File(SDDataManager.getInstance().getRootDir() + "tmp", "ErrorMails_" + System.currentTimeMillis() + ".zip");
		// The folder is created so that the first zip can be written before tmp exists.
		zip.getParentFile().mkdirs();
		// try-with-resources closes the stream, which finishes the zip, before the path is
		// returned.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File mail : mails)
			{
				out.putNextEntry(new ZipEntry(mail.getName()));
				Files.copy(mail.toPath(), out);
				out.closeEntry();
			}
		}
		return zip.getPath();
	}
}

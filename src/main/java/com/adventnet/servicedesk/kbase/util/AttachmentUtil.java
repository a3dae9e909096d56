package com.adventnet.servicedesk.kbase.util;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for sending files to browsers.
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
		String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		return (inline ? "inline" : "attachment") + "; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded;
	}

	public String getContentType(String extension)
	{
		String contentType = URLConnection.guessContentTypeFromName("file." + extension);
		return contentType != null ? contentType : "zip".equalsIgnoreCase(extension) ? "application/zip" : "application/octet-stream";
	}
}

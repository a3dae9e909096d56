// Stand-in for the outside web-security library: a file of a multipart request, as its upload
// filter lists them in the request attribute MULTIPART_FORM_REQUEST, with the exception that
// refused it (too large, or an extension or content type not allowed). No filter here sets it.
package com.adventnet.iam.security;

import javax.servlet.http.Part;

public class UploadedFileItem
{
	private final String fileName;
	private final Part part;
	private final Exception exception;

	public UploadedFileItem(String fileName, Part part, Exception exception)
	{
		this.fileName = fileName;
		this.part = part;
		this.exception = exception;
	}

	public String getFileName()
	{
		return fileName;
	}

	/** The uploaded content. */
	public Part getDiskFileItem()
	{
		return part;
	}

	public Exception getException()
	{
		return exception;
	}
}

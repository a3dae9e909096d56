/*
 * Gives the extension of an uploaded file's name through a single shared instance.
 */
package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

/**
 * Names of the files that an administrator uploads to the SSL tools.
 */
public class CertificateUtil
{
	private static final CertificateUtil CERTIFICATE_UTIL = new CertificateUtil();

	public static CertificateUtil getInstance()
	{
		return CERTIFICATE_UTIL;
	}

	/** The extension of the file name with its dot (".crt"); "" where it has none. */
	public String getExtension(String fileName)
	{
		// The last path part is taken first, so a dot in a folder name is never read as the
		// extension: "dir.v1/cert" gives "".
		String name = new java.io.File(fileName).getName();
		return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
	}
}

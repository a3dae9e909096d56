/*
 * Gives mail code its own single instance of the trust store loader; it resolves and loads trust
 * stores exactly as PKIXPathUtil does.
 */
package com.calvodex.servicedesk.ssl.util.mail;

import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

/**
 * Custom trust stores of the mail connections: <server home>/conf/truststores/<module>.p12
 * (password in the file <module>.p12.password beside it, empty where there is none).
 */
public class MailPKIXPathUtil extends PKIXPathUtil
{
	private static final MailPKIXPathUtil MAIL_PKIX_PATH_UTIL = new MailPKIXPathUtil();

	/**
	 * Hides PKIXPathUtil.getInstance, so calls through this class get the MailPKIXPathUtil
	 * instance.
	 */
	public static MailPKIXPathUtil getInstance()
	{
		return MAIL_PKIX_PATH_UTIL;
	}
}

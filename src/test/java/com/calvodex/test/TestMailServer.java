/*
 * Starts a GreenMail SMTP and IMAP server on its fixed test ports and adds the mailbox user that
 * the seeded mail settings sign in as; the caller owns the returned instance and must stop it.
 */
package com.calvodex.test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * GreenMail on the loopback ports that the seeded mail servers name (SMTP 3025, IMAP 3143), with
 * the seeded mailbox user.
 */
public final class TestMailServer
{
	public static GreenMail start()
	{
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);
		greenMail.start();
		greenMail.setUser("servicedesk@localhost", "servicedesk", "servicedesk");
		return greenMail;
	}
}

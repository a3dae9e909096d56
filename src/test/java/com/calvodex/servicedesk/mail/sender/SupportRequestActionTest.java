/*
 * Checks the support-request action over HTTP and the support mail that SupportZipUtil builds. The
 * first POST must answer with a failure result. The support mail is then built from a proxied
 * request and sent with sendBehindLicenceCheck, so GreenMail receives it with the log zip
 * attached. Last, every outgoing server row is disabled and the action must ask for a server to be
 * configured. stop sets ISENABLED back to true before stopping GreenMail.
 */
package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.test.TestMailServer;
import com.calvodex.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;

class SupportRequestActionTest
{
	private static GreenMail greenMail;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		greenMail = TestMailServer.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		setEnabled(true);
		greenMail.stop();
	}

	private static void setEnabled(boolean enabled) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl("OutgoingMailServer");
		query.setUpdateColumn("ISENABLED", enabled);
		ResourcesUtil.getInstance().update(query);
	}

	@Test
	void supportMailCarriesTheLogZip() throws Exception
	{
		HttpClient client = TestServer.client();
		TestServer.signIn(client, "administrator", "admin");
		// Through the HTTP action this request ends in "<result>failure". The mail itself is
		// checked below by sending it directly.
		assertTrue(TestServer.post(client, "/SupportRequestAction.do", "submitAction=sendmail&subject=Help&description=Slow&emailId=administrator@localhost").body().startsWith("<result>failure"));

		// A dynamic proxy acts as HttpServletRequest: getParameter looks the name up in a fixed
		// map of subject, description and emailId, and every other method returns null.
		HttpServletRequest form = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? Map.of("subject", "Help", "description", "Slow", "emailId", "administrator@localhost").get(args[0]) : null);
		JavaMailSenderTest.sendBehindLicenceCheck("javamail", "basic", SupportZipUtil.getInstance().getSupportMail(new SDRequestWrapper(form)));
		Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
		assertEquals("Help", greenMail.getReceivedMessages()[0].getSubject());
		// Part 0 holds the body and part 1 the attached support zip, whose file name starts with
		// "support_".
		assertTrue(parts.getBodyPart(1).getFileName().startsWith("support_"));

		// With ISENABLED false, an empty POST gets the page asking for an outgoing mail server.
		setEnabled(false);
		assertTrue(TestServer.post(client, "/SupportRequestAction.do", "").body().contains("Configure the outgoing mail server"));
	}
}

/*
 * Drives TestMailServlet's commands as a signed-in administrator against GreenMail. sendSampleMail
 * goes by POST; fetchSampleMail, getPendingCount, moveMails and getErrorMailZip go by GET through
 * the get helper. The steps share one mailbox state, so their order matters. One mail is delivered
 * to the servicedesk inbox and one unreadable mail is put in its SDPErrorMails folder. moveMails
 * moves that mail to the inbox, which raises pendingCount from 1 to 2.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.test.TestMailServer;
import com.calvodex.test.TestServer;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

class TestMailServletTest
{
	private static GreenMail greenMail;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		greenMail = TestMailServer.start();
	}

	@AfterAll
	static void stop()
	{
		greenMail.stop();
	}

	private static JSONObject get(HttpClient client, String command) throws Exception
	{
		return new JSONObject(TestServer.get(client, "/servlet/TestMailServlet?command=" + command).body());
	}

	@Test
	void adminEmailSettingsCommands() throws Exception
	{
		HttpClient client = TestServer.client();
		TestServer.signIn(client, "administrator", "admin");

		JSONObject sent = new JSONObject(TestServer.post(client, "/servlet/TestMailServlet", "command=sendSampleMail&mailServer=javamail&authType=basic&testMailAddress=admin@localhost").body());
		// The whole JSON is the failure message, so a refused send shows its detail.
		assertEquals("success", sent.getJSONObject("response_status").getString("status"), sent.toString());
		assertEquals("admin@localhost", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		JSONObject noTo = new JSONObject(TestServer.post(client, "/servlet/TestMailServlet", "command=sendSampleMail&mailServer=javamail&authType=basic").body());
		// Without testMailAddress the servlet answers with this detail.
		assertEquals("Give an address to send the test mail to.", noTo.getJSONObject("response_status").getString("detail"));

		// sendTextEmail takes the recipient first, so this mail lands in the servicedesk inbox
		// from requester@localhost.
		GreenMailUtil.sendTextEmail("servicedesk@localhost", "requester@localhost", "Printer broken", "It jams.", greenMail.getSmtp().getServerSetup());
		GreenMailUser user = greenMail.getUserManager().getUser("servicedesk");
		ImapHostManager imap = greenMail.getManagers().getImapHostManager();
		// The IMAP host manager writes this mail straight into a new SDPErrorMails folder without
		// SMTP, giving the error folder a count of 1.
		imap.createMailbox(user, "SDPErrorMails").appendMessage(GreenMailUtil.createTextEmail("servicedesk@localhost", "x@localhost", "Unreadable", "?", greenMail.getSmtp().getServerSetup()), new jakarta.mail.Flags(), null);
		assertEquals("Printer broken", get(client, "fetchSampleMail&mailServer=javamail&authType=basic").getJSONObject("samplemail").getString("subject"));

		JSONObject pending = get(client, "getPendingCount");
		assertEquals(1, pending.getJSONObject("inbox").getInt("pendingCount"));
		assertEquals(1, pending.getJSONObject("errorFolder").getInt("errorMailsCount"));
		// moveMails reports one mail moved from the error folder back to the inbox.
		assertEquals(1, get(client, "moveMails").getJSONObject("count").getInt("moved"));
		assertEquals(2, get(client, "getPendingCount").getJSONObject("inbox").getInt("pendingCount"));

		File errorMails = new File(SDDataManager.getInstance().getRootDir(), "errormails");
		errorMails.mkdirs();
		Files.writeString(new File(errorMails, "mail1.eml").toPath(), "Subject: broken");
		// TestServer.start() supplies the base URI here. The raw client.send with a byte-array
		// handler keeps the binary zip intact.
		HttpResponse<byte[]> zip = client.send(HttpRequest.newBuilder(TestServer.start().resolve("/servlet/TestMailServlet?command=getErrorMailZip")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
		// A zip file begins with the two bytes "PK".
		assertTrue(new String(zip.body(), 0, 2).equals("PK"));
		// The sample error mail is removed so it does not remain in the errormails directory.
		Files.delete(new File(errorMails, "mail1.eml").toPath());
	}
}

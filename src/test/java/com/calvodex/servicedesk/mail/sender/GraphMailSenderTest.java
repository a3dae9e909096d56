/*
 * Sends a 4 MiB attachment through the "graph"/"oauth" MailSender to a local GraphServer and
 * checks what that server recorded. It then checks that the full sendMail path refuses portal 1
 * and counts the failure. The OAuth credential, an unexpired token and the OutgoingGraphServer row
 * are written first, all tied together by id 9702. The send goes through
 * JavaMailSenderTest.sendBehindLicenceCheck, which skips validate. The finally block stops the
 * GraphServer and clears the thread-local helpdesk so later tests start without them.
 */
package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.test.TestRows;

import standin.graph.GraphServer;

class GraphMailSenderTest
{
	@Test
	void largeAttachmentGoesThroughAnUploadSessionWithTheToken() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		GraphServer graph = GraphServer.start(0, new File(SDDataManager.getInstance().getConfDir(), "truststores/mail_outgoing_graph.p12"));
		try
		{
			TestRows.put("OauthCredential", "CREDENTIALID", 9702L, "CLIENTID", "graph-client", "CLIENTSECRET", "graph-secret", "TOKENURL", "http://localhost:1/token");
			TestRows.put("OauthToken", "CREDENTIALID", 9702L, "ACCESSTOKEN", "graph-access-token", "EXPIRYTIME", System.currentTimeMillis() + 3600000);
			// AUTHTYPEID 2 with OAUTHCREDENTIALID 9702 links the server row to the credential and
			// token above. HOST comes from the running GraphServer, so the sender talks to it.
			TestRows.put("OutgoingGraphServer", "SERVERID", 9702L, "HOST", graph.getServiceRoot(), "AUTHTYPEID", 2L, "OAUTHCREDENTIALID", 9702L, "EMAILADDRESS", "servicedesk@localhost");
			File attachment = Files.createTempFile("graph-export", ".bin").toFile();
			Files.write(attachment.toPath(), new byte[4 * 1024 * 1024]);
			OutgoingMail mail = new OutgoingMailBuilder().setToAddress("a@localhost").setTitle("Through Graph").setContentType("text/html")
					.setDescription("<p>Export attached</p>").buildWithAttachments(new String[] {attachment.getPath()});
			// The id that send returns must equal the internetMessageId the server recorded for
			// its first mail.
			assertEquals(JavaMailSenderTest.sendBehindLicenceCheck("graph", "oauth", mail), graph.getSentMails().get(0).internetMessageId());
			GraphServer.Mail sent = graph.getSentMails().get(0);
			assertEquals("Through Graph", sent.subject());
			assertTrue(sent.attachments().get(0).uploadSession());
			assertEquals(4 * 1024 * 1024, sent.attachments().get(0).size());
			assertTrue(sent.authorizations().stream().allMatch("Bearer graph-access-token"::equals));

			// With helpdesk 1 on the thread, sendMail runs validate, which throws error code
			// 18013. SenderStatistics for portal 1 then reports failurecount::1.
			MDHThreadLocal.setHelpdeskId(1L);
			MailSender refused = MailSender.getInstance("graph", "oauth");
			assertEquals(18013, assertThrows(ServiceDeskException.class, () -> refused.sendMail(mail)).getErrorCode());
			assertTrue(SenderStatistics.getStats(1L, true).contains("failurecount::1"));

			// A test mail to an address that does not parse gets the failure answer.
			OutgoingMail wrongAddress = new OutgoingMailBuilder().setToAddress("bad@@address").setTitle("Test").setContentType("text/html").setDescription("<p>Test</p>").build();
			// sendSampleMail reports the outcome in its JSON response_status instead of throwing.
			assertEquals("failure", refused.sendSampleMail(wrongAddress).getJSONObject("response_status").getString("status"));
		}
		finally
		{
			graph.stop();
			MDHThreadLocal.remove();
		}
	}
}

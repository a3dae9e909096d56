package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.test.TestLog;
import com.calvodex.test.TestRows;
import com.zoho.framework.utils.crypto.CryptoUtil;

import standin.ews.EwsServer;

class EWSMailSenderTest
{
	@Test
	void mailWithAttachmentReachesEwsSignedInWithPasswordAndWithToken() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		EwsServer ews = EwsServer.start(0);
		try
		{
			TestRows.put("OauthCredential", "CREDENTIALID", 9701L, "CLIENTID", "ews-client", "CLIENTSECRET", "ews-secret", "TOKENURL", "http://localhost:1/token");
			TestRows.put("OauthToken", "CREDENTIALID", 9701L, "ACCESSTOKEN", "ews-access-token", "EXPIRYTIME", System.currentTimeMillis() + 3600000);
			TestRows.put("OutgoingEWSServer", "SERVERID", 9701L, "HOST", ews.getUrl(), "AUTHTYPEID", 1L, "USERNAME", "servicedesk", "PASSWORD", CryptoUtil.encrypt("ews-password"), "EMAILADDRESS", "servicedesk@localhost");
			TestRows.put("OutgoingEWSServer", "SERVERID", 9702L, "HOST", ews.getUrl(), "AUTHTYPEID", 2L, "OAUTHCREDENTIALID", 9701L, "EMAILADDRESS", "servicedesk@localhost");
			File attachment = Files.createTempFile("ews-report", ".txt").toFile();
			Files.writeString(attachment.toPath(), "attached text");
			// The module's trust store, where there is one, makes the service's socket registry.
			File trustStore = new File(SDDataManager.getInstance().getConfDir(), "truststores/mail_outgoing_ews.p12");
			trustStore.getParentFile().mkdirs();
			KeyStore empty = KeyStore.getInstance("PKCS12");
			empty.load(null, null);
			try (OutputStream out = Files.newOutputStream(trustStore.toPath()))
			{
				empty.store(out, new char[0]);
			}
			List<LogRecord> log = TestLog.during(CommonExchangeService.class, () -> {
				for (String authType : new String[] {"basic", "oauth"})
				{
					OutgoingMail mail = new OutgoingMailBuilder().setToAddress("a@localhost").setTitle("Through EWS " + authType).setContentType("text/html")
							.setDescription("<p>Hello</p>").buildWithAttachments(new String[] {attachment.getPath()});
					assertEquals(JavaMailSenderTest.sendBehindLicenceCheck("ews", authType, mail), ews.getSentMails().get(ews.getSentMails().size() - 1).internetMessageId);
				}
			});
			trustStore.delete();
			assertEquals(2, log.stream().filter(line -> line.getMessage().startsWith("Inside custom Truststore initialization")).count());
			List<EwsServer.Mail> sent = ews.getSentMails();
			assertEquals(List.of("a@localhost"), sent.get(0).to);
			assertEquals("Through EWS basic", sent.get(0).subject);
			assertEquals(attachment.getName(), sent.get(0).attachments.get(0).name);
			assertEquals(13, sent.get(0).attachments.get(0).length);
			assertEquals("Basic " + Base64.getEncoder().encodeToString("servicedesk:ews-password".getBytes(StandardCharsets.UTF_8)), sent.get(0).authorizations.get(1));
			assertEquals("Bearer ews-access-token", sent.get(1).authorizations.get(0));
		}
		finally
		{
			ews.stop();
		}
	}
}

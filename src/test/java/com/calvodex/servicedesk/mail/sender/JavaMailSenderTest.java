package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.test.TestMailServer;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

public class JavaMailSenderTest
{
	private static GreenMail greenMail;

	@BeforeAll
	static void start()
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		greenMail = TestMailServer.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		setHosts("127.0.0.1", null);
		greenMail.stop();
	}

	private static void setHosts(String host, String alternateHost) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl("OutgoingMailServer");
		query.setUpdateColumn("HOST", host);
		query.setUpdateColumn("ALTERNATEHOST", alternateHost);
		ResourcesUtil.getInstance().update(query);
	}

	/** The send step, behind MailSender.validate's licence check, which refuses every portal on a server without a licence. */
	public static String sendBehindLicenceCheck(String mailServer, String authType, OutgoingMail mail) throws Exception
	{
		MailSender sender = MailSender.getInstance(mailServer, authType);
		sender.loadProperties(mail);
		sender.loadFromAddress();
		sender.prepareForSending();
		return sender.send();
	}

	@Test
	void mailWithInlineImageAndAttachmentArrivesThroughAlternateHost() throws Exception
	{
		OutgoingMail unlicensed = new OutgoingMailBuilder().setToAddress("a@localhost").setTitle("Refused").setDescription("x").build();
		assertEquals(18013, assertThrows(ServiceDeskException.class, () -> MailSender.getInstance().sendMail(unlicensed)).getErrorCode());

		File attachment = Files.createTempFile("report", ".txt").toFile();
		Files.writeString(attachment.toPath(), "attached text");
		setHosts("127.0.0.2", "127.0.0.1");
		OutgoingMail mail = new OutgoingMailBuilder().setToAddress("a@localhost, b@localhost").setTitle("Two parts").setContentType("text/html")
				.setDescription("<p>Hello</p><img src=\"data:image/png;base64,iVBORw0KGgo=\">").buildWithAttachments(new String[] {attachment.getPath()});
		assertTrue(sendBehindLicenceCheck("javamail", "basic", mail).contains("@"));
		assertTrue(MailUtilities.getInstance().sendingUsingAlternateHost());

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		Multipart parts = (Multipart) received[0].getContent();
		assertEquals(3, parts.getCount());
		assertEquals(Part.INLINE, parts.getBodyPart(1).getDisposition());
		assertEquals(Part.ATTACHMENT, parts.getBodyPart(2).getDisposition());
		assertEquals("attached text", new String(parts.getBodyPart(2).getInputStream().readAllBytes()));
		assertEquals("servicedesk@localhost", received[0].getFrom()[0].toString().replaceAll(".*<|>", ""));
	}

	@Test
	void aServerThatKeepsAnswering432IsRetriedThreeTimesAndTheSendFails() throws Exception
	{
		setHosts("127.0.0.1", null);
		UpdateQuery port = new UpdateQueryImpl("OutgoingMailServer");
		try (ServerSocket smtp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			AtomicInteger submissions = new AtomicInteger();
			Thread server = new Thread(() -> answer432(smtp, submissions));
			server.setDaemon(true);
			server.start();
			port.setUpdateColumn("PORT", (long) smtp.getLocalPort());
			ResourcesUtil.getInstance().update(port);
			OutgoingMail mail = new OutgoingMailBuilder().setToAddress("a@localhost").setTitle("Busy").setDescription("x").build();
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(MailException.class, () -> sendBehindLicenceCheck("javamail", "basic", mail)));
			assertEquals(4, submissions.get());
		}
		finally
		{
			port.setUpdateColumn("PORT", 3025L);
			ResourcesUtil.getInstance().update(port);
		}
	}

	/** A mail server that answers each submission with the temporary 432 reply. */
	private static void answer432(ServerSocket smtp, AtomicInteger submissions)
	{
		while (!smtp.isClosed())
		{
			try (Socket client = smtp.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
				Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.US_ASCII);
				out.write("220 busy\r\n");
				out.flush();
				String line;
				while ((line = in.readLine()) != null && !line.startsWith("QUIT"))
				{
					if (line.startsWith("MAIL"))
					{
						submissions.incrementAndGet();
						out.write("432 4.3.2 System not accepting network messages\r\n");
					}
					else
					{
						out.write("250 ok\r\n");
					}
					out.flush();
				}
				out.write("221 bye\r\n");
				out.flush();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}
}

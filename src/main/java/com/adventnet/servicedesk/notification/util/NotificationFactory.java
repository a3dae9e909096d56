/*
 * Sends notification mail through the shared MailSender. Each send method fills an
 * OutgoingMailBuilder, flags the mail as a system notification and returns the sender's
 * Message-ID. The SMS variant reuses the plain-text path. constructVideoUrl works apart from the
 * senders: it rewrites HTML so that embedded players become plain links.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.ArrayList;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Builds and sends notifications.
 */
public class NotificationFactory
{
	private static final NotificationFactory NOTIFICATION_FACTORY = new NotificationFactory();

	public static NotificationFactory getInstance()
	{
		return NOTIFICATION_FACTORY;
	}

	/** Sends an HTML mail notification; the Message-ID of the mail. */
	public String sendMailNotificationAsHtml(String toAddress, String subject, String description, String ccAddress, String bccAddress) throws ServiceDeskException, MailException
	{
		// Sets bcc as well, unlike the four-argument plain-text overload below; the content type
		// is fixed to text/html whatever the description holds.
		return MailSender.getInstance().sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress).setTitle(subject)
				.setDescription(description).setContentType("text/html").setSystemNotification(true).build());
	}

	/** Sends a plain-text mail notification; the Message-ID of the mail. */
	public String sendMailNotification(String toAddress, String subject, String description, String ccAddress) throws ServiceDeskException, MailException
	{
		return MailSender.getInstance().sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress).setTitle(subject).setDescription(description)
				.setContentType("text/plain").setSystemNotification(true).build());
	}

	/** Sends a mail notification from the address (the configured one where null), plain text where no content type is given; the Message-ID of the mail. */
	public String sendMailNotification(String fromAddress, String toAddress, String subject, String description, String ccAddress, String contentType, String bccAddress,
			ArrayList<Long> attachmentIds, Long userId, String module, Long moduleId) throws ServiceDeskException, MailException
	{
		// A null content type becomes text/plain; any other value goes to the builder unchanged.
		return MailSender.getInstance().sendMail(new OutgoingMailBuilder().setSender(fromAddress).setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress).setTitle(subject)
				.setDescription(description).setContentType(contentType == null ? "text/plain" : contentType).setAttachmentIds(attachmentIds).setUserId(userId).setModule(module)
				.setModuleId(moduleId).setSystemNotification(true).build());
	}

	/** Sends an SMS notification as a plain-text mail to the address of the user's SMS (mail-to-SMS) gateway. */
	public String sendSMSNotification(String module, Long moduleId, String toAddress, String subject, String description, Long userId) throws ServiceDeskException, MailException
	{
		// Goes through the four-argument plain-text send with a null cc, so the SMS mail carries
		// only address, subject and description.
		return sendMailNotification(toAddress, subject, description, null);
	}

	/** Mail clients play no embedded video: each video or iframe of the content becomes a link to its source. */
	public String constructVideoUrl(String content)
	{
		// Content with neither tag is returned untouched and never parsed, so its markup is not
		// re-serialized.
		if (content == null || !(content.contains("<video") || content.contains("<iframe")))
		{
			return content;
		}
		// Parsing as a body fragment wraps the text in a document, so the body's inner HTML read
		// at the end is just the fragment.
		Document document = Jsoup.parseBodyFragment(content);
		// Matches iframes and videos that have a src attribute, plus videos without a src that
		// hold a source child with one; elements with neither stay in place.
		for (Element video : document.select("video[src], iframe[src], video:has(source[src])"))
		{
			// A src on the element wins over its source children, and of several source children
			// only the first with a src is used.
			String source = video.hasAttr("src") ? video.attr("src") : video.selectFirst("source[src]").attr("src");
			// The link shows its target as text, e.g. <video src="a.mp4"> becomes <a
			// href="a.mp4">a.mp4</a>.
			video.replaceWith(new Element("a").attr("href", source).text(source));
		}
		return document.body().html();
	}
}

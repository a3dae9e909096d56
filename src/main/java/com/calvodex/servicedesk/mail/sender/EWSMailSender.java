/*
 * Sends one outgoing mail through Exchange Web Services, using the ExchangeService held by
 * senderConnectionMap. send builds an EmailMessage from the sender fields this class reads from
 * its MailSender parent: addresses, title, description, content type, reply reference,
 * notification flags and attachments. It saves the message as a draft to learn the Internet
 * message id that Exchange assigns, then sends it and keeps a copy. sendSampleMail sends a minimal
 * HTML test message and reports the outcome as JSON instead of throwing. getSampleMailContent and
 * getSampleSubject build the localized sample text from the bundle bnd.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import jakarta.mail.internet.InternetAddress;

import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

import org.json.JSONObject;

public class EWSMailSender extends MailSender {
    private static Logger logger = Logger.getLogger(EWSMailSender.class.getName());

    EWSMailSender() {
        logger.log(Level.INFO, "Going to send mail using ews sender");
    }

    /**
     * @return String
     * @throws MailException
     */
    @Override
    String send() throws MailException {
        long start_time = System.currentTimeMillis();
        try {
            ExchangeService service = senderConnectionMap.getExchangeService();
            EmailMessage emailMessage = new EmailMessage(service);
            // fromAddress is used as given, while every recipient below is parsed first.
            EmailAddress fromEmailaddress = new EmailAddress(fromAddress);
            emailMessage.setFrom(fromEmailaddress);
            String[] addresses = toAddress.split(",");
            for (String eaddress : addresses) {
                eaddress = eaddress.trim();
                if ("".equals(eaddress) == false) {
                    eaddress = new InternetAddress(eaddress).getAddress();
                    emailMessage.getToRecipients().add(eaddress);
                }
            }
            // Cc is skipped when it is null or empty; otherwise its entries follow the same trim,
            // skip-blank and parse rules as To.
            if (ccAddress != null && "".equals(ccAddress) == false) {
                addresses = ccAddress.split(",");
                for (String eaddress : addresses) {
                    eaddress = eaddress.trim();
                    if ("".equals(eaddress) == false) {
                        eaddress = new InternetAddress(eaddress).getAddress();
                        emailMessage.getCcRecipients().add(eaddress);
                    }
                }
            }
            // Only null is tested here, but an empty Bcc string splits into one blank piece that
            // the loop skips, so it adds no recipient.
            if (bccAddress != null) {
                addresses = bccAddress.split(",");
                for (String eaddress : addresses) {
                    eaddress = eaddress.trim();
                    if ("".equals(eaddress) == false) {
                        eaddress = new InternetAddress(eaddress).getAddress();
                        emailMessage.getBccRecipients().add(eaddress);
                    }
                }
            }
            emailMessage.setSubject(title);
            // Only the exact value "text/plain" gives a text body; null or any other value, such
            // as "text/html; charset=UTF-8", produces an HTML body.
            if ("text/plain".equals(contentType)) {
                MessageBody body = new MessageBody(BodyType.Text, description);
                emailMessage.setBody(body);
            } else {
                MessageBody body = new MessageBody(BodyType.HTML, description);
                emailMessage.setBody(body);
            }
            if (inReplyTo != null) {
                logger.log(Level.FINE, "IRT is not null so setting it to mess obj");
                emailMessage.setInReplyTo(inReplyTo);
            }
            // System notifications carry two custom headers: sdp-system-mail set to "yes" and
            // sdp-instance-id set to instanceId. Both are added as extended properties in the
            // InternetHeaders set, so they go out as Internet headers of the mail.
            if (this.systemNotification) {
                logger.log(Level.INFO, "System Header is set and instance id is set as : {0}.", this.instanceId);
                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-system-mail", MapiPropertyType.String), "yes");
                emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-instance-id", MapiPropertyType.String), this.instanceId);
            }
            // Inline attachments come from Base64 text or a file path and always get a content id
            // and content type. Regular attachments come from a byte array or a file path and get
            // a content type only when one is known.
            if (attachments.size() > 0) {
                FileAttachment fileattachment;
                for (MailAttachment attachment : attachments) {
                    if (attachment.isInline()) {
                        // Inline images are not sent with plain text mails
                        if (isPlainTextMail()) {
                            continue;
                        }
                        if (attachment.isBase64EncodedInline()) {
                            fileattachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), Base64Coder.decode(attachment.getBase64EncodedInlineString()));
                        } else {
                            fileattachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getFilePath());
                        }
                        // HTML bodies refer to inline parts through cid: links, so the content id
                        // must match the reference in description.
                        fileattachment.setIsInline(true);
                        fileattachment.setContentId(attachment.getContentId());
                        fileattachment.setContentType(attachment.getContentType());
                    } else {
                        if (attachment.isByteArrayAttachment()) {
                            fileattachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getContentBytes());
                        } else {
                            fileattachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getFilePath());
                        }
                        fileattachment.setIsInline(false);
                        // A null content type is left unset rather than written as null.
                        if (attachment.getContentType() != null) {
                            fileattachment.setContentType(attachment.getContentType());
                        }
                    }
                }
            }
            String messageID;
            // The item must exist on the server before load can fetch server-side properties, and
            // Exchange assigns the Internet message id when it saves. That is why save, load and
            // sendAndSaveCopy run in this order.
            emailMessage.save();
            /*
             * To get the message ID of the current mail
             */
            PropertySet psPropertySet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[]{EmailMessageSchema.InternetMessageId});
            emailMessage.load(psPropertySet);
            messageID = emailMessage.getInternetMessageId();
            // The saved draft is sent, and a copy is kept in the sender's Sent Items.
            emailMessage.sendAndSaveCopy();
            logger.log(Level.INFO, "__DEBUG__: Notification sent by EWS ---> mail sent in {0} ms --->"
                + " messageId {1}", new Object[]{(System.currentTimeMillis() - start_time),messageID});
            return messageID;
        } catch (MailException mse) {
            throw mse;
        } catch (Exception ex) {
            throw new MailException("Mail sending failed by EWS.", ex, 413);
        }
    }

    /**
     * Method to send sample mail to the given outgoing mail
     *
     * @param outgoingMail
     * @return JSONObject
     * @throws MailException
     */
    @Override
    public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException {
        JSONObject json = new JSONObject();
        json.put("protocol", bnd.getString("sdp.admin.testmail.protocol", new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")}));
        // proxyId is read before the try, and whether it is null decides below which mapping
        // explains a failure.
        Long proxyId = senderConnectionMap.getProxyId();
        try {
            ExchangeService service = senderConnectionMap.getExchangeService();
            EmailMessage emailMessage = new EmailMessage(service);
            // From comes from the connection settings here, not from the fromAddress field used by
            // send, and the single toAddress is added without splitting or parsing.
            EmailAddress fromEmailaddress = new EmailAddress(senderConnectionMap.getFromAddress());
            emailMessage.setFrom(fromEmailaddress);
            emailMessage.getToRecipients().add(outgoingMail.toAddress);
            emailMessage.setSubject(outgoingMail.title);
            MessageBody body = new MessageBody(BodyType.HTML, outgoingMail.description);
            emailMessage.setBody(body);
            // Unlike sendAndSaveCopy in send, this keeps no copy of the test mail.
            emailMessage.send();
            json.put("response_status", MailUtilities.constructResponseMessage("success", bnd.getString("sdp.admin.testmail.outgoing.success")));
        } catch (Exception ex) {
            logWithCause(Level.SEVERE, "Exception while sending sample mail", ex);
            String failureMsg = "";
            int errorId;
            // With a proxy configured, the exception is classified as a proxy error for "ews";
            // otherwise the EWS-specific mapping picks the error id. getMailErrorMessage then
            // turns that id into the text shown with the status.
            if(proxyId != null){
                errorId = MailUtilities.getInstance().getErrorIdForProxyException(ex, "ews");
            }
            else {
                errorId = MailUtilities.getInstance().getEWSErrorIdForException(ex);
            }
            failureMsg = MailUtilities.getInstance().getMailErrorMessage(errorId);
            json.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), failureMsg));
        }
        return json;
    }

    @Override
    public String getSampleMailContent() {
        // The table pairs localized labels with the connection's host and port and the EWS
        // protocol name.
        String sampleMailContent = "<html><body><div>" + bnd.getString("sdp.admin.samplemail.content") + "</div><br>";
        sampleMailContent += "<table><tr><td>" + bnd.getString("sdp.admin.mailserver.ewsurl") + "</td><td>:</td><td>" + senderConnectionMap.getHost() + "</td></tr>";
        sampleMailContent += "<tr><td>" + bnd.getString("common.server.port") + "</td><td>:</td><td>" + senderConnectionMap.getPortNumber() + "</td></tr>";
        sampleMailContent += "<tr><td>" + bnd.getString("common.protocol") + "</td><td>:</td><td>" + bnd.getString("sdp.admin.mailserver.option.ewsapi") + "</td></tr></table></body></html>";
        return sampleMailContent;
    }

    @Override
    public String getSampleSubject() {
        // The localized subject template receives the EWS option name as its single argument.
        return bnd.getString("sdp.admin.samplemail.subject", new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")});
    }
}

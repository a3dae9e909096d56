/*
 * Builds a MIME message from the recipient, subject, body and attachment fields inherited from
 * MailSender and submits it over SMTP with Jakarta Mail. send() takes the session from
 * senderConnectionMap, builds the message through getMimeMessage() and sends it. A failed send
 * goes first through checkForRetry(), which resubmits on a 432 4.3.2 reply. After that, a
 * connection failure switches the session's host properties to the alternate host, and rejected
 * recipients are written to the system log when partial sending is on. sendSampleMail() tests the
 * configuration by probing the primary host and falling back to the alternate, then returns a JSON
 * result; its sentUsingAlternateHost flag also decides what getSampleMailContent() shows.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.PreencodedMimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.eclipse.angus.mail.util.MailConnectException;
import org.json.JSONObject;

public class JavaMailSender extends MailSender {
    private static Logger logger = Logger.getLogger(JavaMailSender.class.getName());
    
    static final String ADDRESSTABLENAME = "OutgoingMailAliases";

    /**
     * Counts resubmissions after the first failed send, so with 3 a message that keeps getting the
     * 432 reply is submitted four times in all: the first attempt plus retries 1, 2 and 3.
     */
    private static final int MAX_RETRY_COUNT = 3;
    
    JavaMailSender() {
        logger.log(Level.INFO, "Going to send mail using javamail");
    }
    
    /**
     * Returns the Message-ID of the sent message. A MailException passes through unchanged, and
     * any other failure, including the ServiceDeskException raised for connectivity errors, is
     * wrapped into a MailException with code 413.
     */
    @Override
    String send() throws MailException {
        final long startTime = System.currentTimeMillis();
        try {
            Session session = senderConnectionMap.getSession();
            Properties props = session.getProperties();
            try {
                // Under an MSP license the SMTP envelope sender is set to senderAddress instead of
                // the From header; if the license check itself fails, this is only logged at FINE
                // and sending goes on with the session's existing value.
                if (ServiceDeskUtil.isMSPLicense()) {
                    props.setProperty("mail.smtp.from", senderAddress);
                }
            } catch (Exception x) {
                logger.log(Level.FINE, "Error while putting senderAddress in from");
            }
            MimeMessage message = getMimeMessage(session, true);
            
            try {
                // Transport.send saves the message's changes, which sets headers such as
                // Message-ID, then opens a transport from the session's current properties, sends
                // to every recipient and closes it.
                Transport.send(message);
            } catch (Exception ex) {
                try {
                    // Returns normally if a retry succeeded, so control falls through to reading
                    // the Message-ID. Otherwise the final exception is rethrown here.
                    // MailConnectException is caught before the general MessagingException because
                    // it is a subclass of it.
                    checkForRetry(message, ex, 1);
                } catch (MailConnectException mce) {
                    // Primary host unreachable: fall back to the alternate host once
                    Transport tr = null;
                    String alternateHost = senderConnectionMap.getAlternateHost();
                    try {
                        String currentHost = props.getProperty("mail.smtp.host");
                        // No fallback happens if MailUtilities already records sending through the
                        // alternate host, if no alternate is configured, or if the current host
                        // already is the alternate. For example, with primary and alternate both
                        // "mx1", a connection failure is thrown as error 18013.
                        if (MailUtilities.getInstance().sendingUsingAlternateHost() || MailUtilities.isNullOrEmptyString(alternateHost) || currentHost.equals(alternateHost)) {
                            logWithCause(Level.SEVERE,"Exception while sending mails through primary host", mce);
                            ServiceDeskException sde = new ServiceDeskException("Connectivity problem while sending mails through "+ currentHost, mce);
                            sde.setErrorCode(18013);
                            throw sde;
                        } else {
                            logger.log(Level.INFO, "Connectivity problem while sending mails through mail server - {0}", currentHost);
                            logWithCause(Level.INFO, "Connectivity exception trace - ", mce);
                            logger.log(Level.INFO, "Going to send mails through secondary mail server - {0}", alternateHost);
                            // Both host properties are changed on the session's Properties, so
                            // this transport, and any later one taken from the same session,
                            // connects to the alternate host.
                            props.setProperty("mail.host", alternateHost);
                            props.setProperty("mail.smtp.host", alternateHost);
                            tr = session.getTransport("smtp");
                            try {
                                // Marks the alternate host as in use, so a later connection
                                // failure takes the error branch above instead of switching hosts
                                // again.
                                MailUtilities.getInstance().setSendingUsingAlternateHost(alternateHost);
                            } catch(Exception e) {
                                logger.log(Level.INFO,"Exception while storing the cache value or sending error notification", e);
                            }
                            tr.connect();
                            // sendMessage does not save changes itself. It relies on the headers
                            // that were already saved by the failed Transport.send call above.
                            tr.sendMessage(message, message.getAllRecipients());
                            try {
                                // Administrators are notified of the switch through a class loaded
                                // by name; a failure there is only logged, and the mail counts as
                                // sent.
                                AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                aeSdpBridgeInterface.notifySystemError("ERROR : Connectivity problem with primary mail server", "Couldn't connect the primary mail server - " + currentHost + ". Hence, mails will be sent through the secondary mail server - " + alternateHost);
                            } catch(Exception e) {
                                logger.log(Level.INFO,"Exception while storing the cache value or sending error notification", e);
                            }
                        }
                    } catch (MailConnectException mc) {
                        logWithCause(Level.SEVERE, "Both mail servers are failed to connect.", mc);
                        ServiceDeskException sde = new ServiceDeskException("Both mail servers are failed to connect.", mc);
                        sde.setErrorCode(18013);
                        throw sde;
                    } catch(MessagingException me) {
                        logWithCause(Level.INFO, "Exception while connecting through alternate mail server", me);
                        ServiceDeskException sde = new ServiceDeskException("Exception while sending mails through secondary mail server", me);
                        sde.setErrorCode(18013);
                        throw sde;
                    } finally {
                        // Closes the alternate-host transport whether the send through it
                        // succeeded or failed.
                        if(tr != null) {
                            tr.close();
                        }
                    }
                } catch (MessagingException me) {
                    boolean throwException = false;
                    StringBuilder addresses = new StringBuilder();
                    // Collect the chain of rejected recipient addresses
                    while(sendPartial && (me.getNextException() != null) && (me.getNextException() instanceof SMTPAddressFailedException)) {
                        throwException = true;
                        SMTPAddressFailedException e = (SMTPAddressFailedException) me.getNextException();
                        InternetAddress address = e.getAddress();
                        if(address != null) {
                            addresses.append(",").append(address);
                        }
                        me = e;
                    }
                    String failedAddresses = addresses.length() > 0 ? addresses.substring(1) : "";
                    // If every recipient was rejected, the exception is rethrown. When sendPartial
                    // is off the loop never runs and throwException stays false, so the exception
                    // is always rethrown.
                    if (failedAddresses.split(",").length == message.getAllRecipients().length) {
                        throwException = false;
                    }
                    if(!"".equals(failedAddresses)) {
                        String logTitle ="Error while Sending mail(Subject-"+title+")" ;
                        if(module != null && moduleId != null) {
                            logTitle +=" in "+module +" id-"+moduleId;
                        }
                        // Each rejected address is recorded in the system log under the mail's
                        // subject, and under its module and id when both are set.
                        ServiceDeskUtil.getInstance().populateSystemLog("Notification", "mail", logTitle ,"Invalid Email Id(s)-"+failedAddresses, 1, 2);
                    }
                    if(!throwException) {
                        // The exception rethrown is the last one reached in the chain, not the
                        // first. A throw from inside a catch block skips the sibling catch below
                        // and reaches the outer handler.
                        throw me;
                    }
                } catch (Exception e) {
                    logWithCause(Level.INFO, "Exception while sending notification", e);
                }
            }
            String messageID = message.getMessageID();
            logger.log(Level.INFO, "__DEBUG__: Notification sent by JavaMail ---> mail sent in {0} ms ---> messageId {1}", new Object[]{(System.currentTimeMillis() - startTime), messageID});
            return messageID;
        } catch (MailException mse) {
            throw mse;
        } catch (Exception sde) {
            throw new MailException(sde.getMessage(), sde, 413);
        }
    }
    
    /**
     * checkForRetry() and retrySubmission() call each other, one stack level per attempt. It
     * returns without a value once a resubmission succeeds and throws the last exception once the
     * retries are used up.
     */
    private void checkForRetry(MimeMessage message, Exception ex, int retryCount) throws Exception {
        // Retry only when both the numeric return code is 432 and the server text contains "432
        // 4.3.2", at most MAX_RETRY_COUNT times. Any other failure, or the 432 reply after the
        // last retry, is rethrown unchanged to the caller's handlers.
        if (retryCount <= MAX_RETRY_COUNT && (ex instanceof SMTPSendFailedException) && (((SMTPSendFailedException) ex).getReturnCode() == 432) && (ex.getMessage().contains("432 4.3.2"))) {
            logWithCause(Level.INFO , "SMTPSendFailedException trace", ex);
            retrySubmission(message, retryCount);
        } else {
            throw ex;
        }
    }
    
    private void retrySubmission(MimeMessage message, int retryCount) throws Exception {
        logger.log(Level.INFO, "Going to retry sending");
        logger.log(Level.FINE, "toAddress :: {0}", Arrays.asList(message.getAllRecipients()));
        logger.log(Level.FINE, "subject :: {0}", message.getSubject());
        try {
            logger.log(Level.INFO, "Thread is put to sleep for 1s");
            // A fixed one-second pause comes before each resubmission; if the sleep is
            // interrupted, that is logged and the retry goes ahead at once.
            Thread.sleep(1000);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while making thread to sleep", ex);
        }
        try {
            logger.log(Level.INFO, "Going to send mail after sleep");
            // The same MimeMessage object is resubmitted, and Transport.send saves its changes
            // again before sending.
            Transport.send(message);
        } catch (Exception ex) {
            // Each retry that fails with the same 432 reply waits another second and tries again,
            // until MAX_RETRY_COUNT retries have failed.
            checkForRetry(message, ex, retryCount + 1);
        }
    }
    
    /**
     * Builds the message with the body as the first part and, when includeAttachments is true,
     * inline images and attachments after it. Any failure other than a MailException is wrapped
     * without an error code.
     */
    MimeMessage getMimeMessage(Session session, boolean includeAttachments) throws MailException {
        try {
            // With partial sending off, mail.smtp.sendpartial is forced to false so that one
            // rejected recipient fails the whole send. When it is on, the session's existing
            // setting is left as it is.
            if(!sendPartial) {
                session.getProperties().put("mail.smtp.sendpartial", "false");
            }
            MimeMessage message = new MimeMessage(session);
            String subTypeValue = "mixed";
            try {
                // The multipart subtype comes from global configuration and defaults to "mixed";
                // if the lookup fails, it stays "mixed".
                subTypeValue =GlobalConfigUtil.getInstance().getGlobalConfigValue("SubType" , "MimeMultipart" , "mixed");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception is getting while fetching GlobalConfig table MimeMultipart row." , ex);
            }
            message.setFrom(getFrom());
            if(toAddress != null) {
                // InternetAddress.parse accepts a comma-separated list. Setting the display name
                // again with UTF-8 makes non-ASCII names encoded; an address without a name gets
                // null back and stays without one.
                InternetAddress[] tos = InternetAddress.parse(toAddress);
                for(InternetAddress too : tos) {
                    too.setPersonal(too.getPersonal(), "UTF-8");
                }
                message.addRecipients(Message.RecipientType.TO, tos);
            }
            if(ccAddress != null) {
                InternetAddress[] tos = InternetAddress.parse(ccAddress);
                for(InternetAddress too : tos) {
                    too.setPersonal(too.getPersonal(), "UTF-8");
                }
                message.addRecipients(Message.RecipientType.CC, tos);
            }
            if(bccAddress != null) {
                InternetAddress[] tos = InternetAddress.parse(bccAddress);
                for(InternetAddress too : tos) {
                    too.setPersonal(too.getPersonal(), "UTF-8");
                }
                message.addRecipients(Message.RecipientType.BCC, tos);
            }
            message.setSubject(title, "UTF-8");
            Multipart mp = new MimeMultipart(subTypeValue);
            
            MimeBodyPart contentPart = new MimeBodyPart();
            // The declared content type gets a UTF-8 charset appended; for example, "text/html"
            // becomes text/html;charset="UTF-8".
            contentPart.setContent(description, contentType+";charset=\"UTF-8\"");  //No I18N
            mp.addBodyPart(contentPart);
            message.setContent(mp);
            message.setSentDate(new Date());
            if(inReplyTo != null) {
                logger.log(Level.INFO, "Setting in-reply-to :: {0}", inReplyTo);
                message.setHeader("In-Reply-To", inReplyTo);
            }
            if (systemNotification){
                logger.log(Level.INFO, "System Header is set and Instance id is set as : {0}.",instanceId);                
                message.setHeader("sdp-system-mail", "yes");
                message.setHeader("sdp-instance-id", instanceId);
            }
            // Inline images are skipped for plain-text mails, since only an HTML body can
            // reference them. They are added before ordinary attachments, so the part order is
            // body, inline images, attachments.
            if(includeAttachments) {
                if(!isPlainTextMail()) {
                    addInlineImagesPart(mp);
                }
                addAttachments(mp);
            }
            
            return message;
        } catch (MailException me) {
            throw me;
        }catch (Exception ex) {
            throw new MailException("Exception in constructing the MimeMessage", ex);
        }
    }
    
    /**
     * Builds the From address with the optional display name encoded as UTF-8; a malformed address
     * gives code 411 and an unsupported encoding gives code 412.
     */
    Address getFrom() throws MailException {
        InternetAddress ia = null;
        try
        {
            ia = new InternetAddress(fromAddress);
            if(fromName != null && !fromName.equals(""))
            {
                ia.setPersonal(fromName, "UTF-8");  //No I18N
            }
        }
        catch(AddressException ae)
        {
            throw new MailException("Wrongly formatted from address. Check for correct format.",ae,411);
        }
        catch(UnsupportedEncodingException ue)
        {
            throw new MailException("Unsupported Encoding of personal name. Check for correct format.",ue,412);
        }
        return ia;
    }
    
    /**
     * The loop sits inside the try block, so a MessagingException stops it. Images added before
     * the error stay in the message, the rest are skipped, and the mail is still sent.
     */
    private void addInlineImagesPart(Multipart mp) {
        try {
            for(MailAttachment attachment : attachments) {
                if(attachment.isInline()) {
                    if(attachment.isBase64EncodedInline()) {
                        // The attachment already holds a base64 string, so this part sends it
                        // as-is with base64 transfer encoding rather than encoding it again.
                        PreencodedMimeBodyPart imagePart = new PreencodedMimeBodyPart("base64");
                        imagePart.setHeader("Content-ID", attachment.getContentId());
                        imagePart.setHeader("Content-Type",attachment.getContentType());//No I18N
                        imagePart.setDisposition("inline");
                        imagePart.setContent(attachment.getBase64EncodedInlineString(),attachment.getContentType());
                        mp.addBodyPart(imagePart);
                    } else {
                        FileDataSource source =  new FileDataSource(new File(attachment.getFilePath()));
                        DataHandler handler = new DataHandler(source);
                        MimeBodyPart imagePart = new MimeBodyPart();
                        imagePart.setDataHandler(handler);
                        // The Content-ID header is what lets the HTML body reference this image
                        // through a cid: URL.
                        imagePart.setHeader("Content-ID", attachment.getContentId());
                        imagePart.setHeader("Content-Type",attachment.getContentType());//No I18N
                        imagePart.setFileName(attachment.getName());
                        imagePart.setDisposition("inline");
                        mp.addBodyPart(imagePart);
                    }
                }
            }
        }catch(MessagingException me) {
            logger.log(Level.SEVERE, "Exception while adding inlineimages part", me);
        }
    }
    /**
     * Adds every non-inline attachment, from bytes in memory or from a file path. A messaging or
     * encoding failure is logged and stops the loop, leaving the mail with only the attachments
     * added so far.
     */
    private void addAttachments(Multipart mp) throws MailException{
        try {
            for(MailAttachment attachment : attachments) {
                if(!attachment.isInline()) {
                    Object dataSource;
                    if(attachment.isByteArrayAttachment()) {
                        dataSource = new ByteArrayDataSource(attachment.getContentBytes(),attachment.getContentType());
                    } else {
                        dataSource = new FileDataSource(attachment.getFilePath());
                    }
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.setDataHandler(new  DataHandler((DataSource) dataSource));
                    // encodeText turns a non-ASCII file name into an RFC 2047 encoded word and
                    // returns plain ASCII names unchanged.
                    attachmentPart.setFileName(MimeUtility.encodeText(attachment.getName()));
                    attachmentPart.setDisposition("attachment");
                    mp.addBodyPart(attachmentPart);
                }
            }
        }catch(MessagingException | UnsupportedEncodingException me) {
            logger.log(Level.SEVERE, "Failed to add attachment", me);
        }
    }
    
    @Override
    public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException {
        String exception = "";
        JSONObject result = new JSONObject();
        result.put("protocol", bnd.getString("sdp.admin.testmail.protocol", new String[]{senderConnectionMap.getProtocol().toUpperCase()}) + " " + bnd.getString("sdp.admin.email.outgoing.emailtype")); // No I18N
        try {
            Session session = senderConnectionMap.getSession();
            Properties props = session.getProperties();
            // Resets both host properties to the configured primary host first, so a switch to the
            // alternate made by an earlier send does not carry over into this test.
            props.setProperty("mail.host", senderConnectionMap.getHost());
            props.setProperty("mail.smtp.host", senderConnectionMap.getHost());
            Transport tr = null;
            // The primary host is probed only when an alternate exists. On any connection failure
            // the properties switch to the alternate and the flag is set. Without an alternate, tr
            // stays null and Transport.send below goes straight to the primary host.
            if(!MailUtilities.isNullOrEmptyString(senderConnectionMap.getAlternateHost())) {
                try {
                    tr = session.getTransport("smtp");
                    tr.connect();
                } catch (Exception mce) {
                    logWithCause(Level.INFO, "Failed to connect using normal host. Going to try with alternate host", mce);
                    sentUsingAlternateHost = true;
                    props.setProperty("mail.host", senderConnectionMap.getAlternateHost());
                    props.setProperty("mail.smtp.host", senderConnectionMap.getAlternateHost());
                    // The failed transport is closed but tr stays non-null. Because it is not
                    // connected, the code below uses Transport.send, which picks up the alternate
                    // host from the session properties.
                    if(tr != null) {
                        tr.close();
                    }
                }
            }
            
            try {
                MimeMessage message = new MimeMessage(session);
                
                message.setFrom(new InternetAddress(getFromAddress()));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(outgoingMail.toAddress));
                message.setSubject(outgoingMail.title, "UTF-8");
                Multipart mp = new MimeMultipart();
                MimeBodyPart mbp = new MimeBodyPart();
                // After a fallback, the supplied description is replaced by a body that names the
                // server, port and protocol that were actually used.
                mbp.setContent(sentUsingAlternateHost ? getSampleMailContent() : outgoingMail.description, "text/html;charset=\"UTF-8\"");
                mp.addBodyPart(mbp);
                message.setContent(mp);
                logger.log(Level.FINE, "Going to send message");
                
                if(tr != null && tr.isConnected()) {
                    // saveChanges is called here because sendMessage, unlike Transport.send, does
                    // not update the message headers itself.
                    message.saveChanges();
                    tr.sendMessage(message, message.getAllRecipients());
                    tr.close();
                } else {
                    Transport.send(message);
                }
                result.put("response_status", MailUtilities.constructResponseMessage("success", (sentUsingAlternateHost ? bnd.getString("sdp.admin.alternatehost", new String[]{senderConnectionMap.getAlternateHost(), senderConnectionMap.getHost()}) : bnd.getString("sdp.admin.testmail.outgoing.success"))));
                return result;
            } catch (SendFailedException ex) {
                logWithCause(Level.SEVERE, "Exception while sending sample mail", ex);
                exception = bnd.getString("sdp.admin.testmail.incoming.30") + " " + bnd.getString("common.referlogs");
            } catch (AuthenticationFailedException ex) {
                logWithCause(Level.SEVERE, "Authentication Exception while sending sample mail", ex);
                exception = bnd.getString("sdp.admin.testmail.incoming.31");
            } catch (MessagingException e) {
                logWithCause(Level.SEVERE, "Messaging Exception while sending sample mail", e);
                Exception ex = null;
                if(e.getNextException() != null) {
                    ex = e.getNextException();
                }
                // The reason is chosen from the nested exception: an unknown host, or a refused
                // connection through a configured proxy, which is mapped by error id -36 or -37.
                // Every other case gets the generic text with a pointer to the logs.
                if(ex instanceof UnknownHostException) {
                    exception = bnd.getString("sdp.admin.testmail.incoming.32");
                }
                else if(senderConnectionMap.getProxyId() != null && ex instanceof ConnectException) {
                    int errorId = MailUtilities.getInstance().getErrorIdForProxyException(e,"javamail");
                    if (errorId == -36) {
                        exception = bnd.getString("admin.testmail.incoming.36");
                    } else if (errorId == -37) {
                        exception = bnd.getString("admin.testmail.incoming.37");
                    } else {
                        exception = bnd.getString("sdp.admin.testmail.incoming.30")+" "+bnd.getString("common.referlogs");
                    }
                }
                else {
                    exception = bnd.getString("sdp.admin.testmail.incoming.30")+" "+bnd.getString("common.referlogs");
                }
            } catch (Exception ex) {
                logWithCause(Level.SEVERE, "Exception while sending sample mail", ex);
                exception = "Exception : "+ex.getMessage();
            } finally {
                if(tr != null) {
                    tr.close();
                }
            }
            // This is reached only after a caught failure, because success returns earlier. The
            // headline text depends on whether the alternate host was tried.
            result.put("response_status", MailUtilities.constructResponseMessage("failure", (sentUsingAlternateHost ? bnd.getString("sdp.admin.testmail.outgoing.failed2") : bnd.getString("sdp.admin.testmail.outgoing.failed")), exception)); // No I18N
            
        } catch(Exception ex) {
            throw new MailException("Failed to send sample mail", ex);
        }
        return result;
    }
    
    @Override
    public String getSampleMailContent() {
        String content = "<html><body><div>" + bnd.getString("sdp.admin.samplemail.content") + "</div><br>";
        content += "<table><tr><td>" + bnd.getString("sdp.admin.email.outgoing.servername") + "</td><td>:</td><td>" + (sentUsingAlternateHost ? senderConnectionMap.getAlternateHost() : senderConnectionMap.getHost()) + "</td></tr>";
        content += "<tr><td>" + bnd.getString("common.server.port") + "</td><td>:</td><td>" + senderConnectionMap.getPortNumber() + "</td></tr>";
        content += "<tr><td>" + bnd.getString("common.protocol") + "</td><td>:</td><td>" + senderConnectionMap.getProtocol().toUpperCase() + "</td></tr></table></body></html>";
        return content;
    }
    
    @Override
    public String getSampleSubject() {
        return bnd.getString("sdp.admin.samplemail.subject", new String[]{senderConnectionMap.getProtocol().toUpperCase() + " " + bnd.getString("sdp.admin.email.outgoing.emailtype")});
    }
}

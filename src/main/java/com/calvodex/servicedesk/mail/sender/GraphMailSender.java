/*
 * Sends mail through Microsoft Graph as a JavaMailSender, so the MIME message comes from the
 * inherited builder. send takes a permit from GraphUtil and posts the Base64 MIME text from
 * getEncodeMIMEString to /me/messages to create a draft. It then attaches each file directly or
 * through an upload session, depending on size, sends the draft and returns its Internet message
 * id; the permit is released in finally. sendMail wraps the inherited flow to record a
 * SenderStatistics outcome. sendSampleMail sends a simple HTML message with the Graph sendMail
 * action and reports the result as JSON.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.graph.GraphAPILogger;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.AttachmentCreateUploadSessionParameterSet;
import com.microsoft.graph.models.AttachmentItem;
import com.microsoft.graph.models.AttachmentType;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.AttachmentCollectionRequest;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GraphMailSender extends JavaMailSender{

    private static Logger logger = Logger.getLogger(GraphMailSender.class.getName());

    /**
     * Attachments strictly larger than 3 * 1024 * 1024 = 3145728 bytes take the upload-session
     * path. One of exactly 3145728 bytes is still posted directly.
     */
    private static int singleAttachmentLimit = 3 * 1024 * 1024;

    GraphMailSender() {
        logger.log(Level.INFO, "Going to send mail using graph sender");
    }

    @Override
    public String sendMail(OutgoingMail outgoingMail) throws ServiceDeskException {
        // stat is finished once per outcome: SUCCESS when a message id is returned, FTAP for error
        // code 414, and FAILURE for any other ServiceDeskException.
        SenderStatistics stat = SenderStatistics.createStat();
        try{
            String messageId = super.sendMail(outgoingMail);
            stat.finish(SenderStatistics.SenderStatus.SUCCESS);
            return messageId;
        }
        catch(ServiceDeskException sde) {
            if(sde.getErrorCode() == 414){ // Graph get error code  414 occurs for failed to acquire lock alone
                stat.finish(SenderStatistics.SenderStatus.FTAP);
            }
            else{
                stat.finish(SenderStatistics.SenderStatus.FAILURE);
            }
            // The exception is rethrown after the statistic is recorded, so callers still see the
            // failure.
            throw sde;
        }

    }


    /**
     * @return String
     * @throws MailException
     */
    @Override
    String send() throws MailException {
        long start_time = System.currentTimeMillis();
        // permitAcquired is set only from acquireLock's result, so the finally block releases a
        // permit only when this call actually holds one.
        boolean permitAcquired = false;
        try {
            permitAcquired = GraphUtil.acquireLock();
            // When no permit arrives in time, no draft is created and nothing is sent.
            if(!permitAcquired)
            {
                logger.log(Level.INFO,"Failed to acquire lock in specified time. Hence, not sending this mail");
                throw new MailException("Failed to acquire lock in specified time. Hence, not sending this mail",414);
            }
            String messageId = null;
            logger.log(Level.INFO, "Going to save draft, upload attachments and send mail");
            String mime_data = getEncodeMIMEString();
            // Graph accepts a new message as Base64-encoded MIME in a text/plain body, which is
            // why the request is not sent as JSON.
            Request request = (new Request.Builder()).url(senderConnectionMap.getHost()+"/me/messages").header("Content-Type", "text/plain").method("POST", RequestBody.create(mime_data, MediaType.parse("text/plain"))).build();
            Response response = senderConnectionMap.getHttpClient().newCall(request).execute();
            // Only 201 Created with a body counts as a saved draft. Any other status, such as 400
            // or 401, goes to the else branch and fails with "Failed to save draft".
            if (response.code() == 201 && response.body() != null) {
                logger.log(Level.INFO, "Draft created in {0} ms", new Object[]{(System.currentTimeMillis() - start_time)});
                String msgDraftString = response.body().string();
                // The SDK serializer turns the raw JSON response into a Message so the draft's
                // fields can be read.
                DefaultSerializer serializer = new DefaultSerializer(new GraphAPILogger(), false);
                Message msgDraft = (Message) serializer.deserializeObject(msgDraftString, Message.class, response.headers().toMultimap());
                if (msgDraft == null) {
                    throw new MailException("Failed to save draft", (Throwable)null);
                }
                // messageId is the Internet Message-ID returned to callers. messageDraftId is the
                // Graph item id that every later attachment and send request uses.
                messageId = msgDraft.internetMessageId;
                String messageDraftId = msgDraft.id;
                if (this.attachments.size() > 0) {
                    long attach_start = System.currentTimeMillis();
                    for (MailAttachment attachment : this.attachments) {
                        // Inline images are not sent with plain text mails
                        if (this.isPlainTextMail() && attachment.isInline()) {
                            continue;
                        }
                        // For example, a 5000000-byte file exceeds 3145728 and uses an upload
                        // session, while a 200000-byte image is posted in one request.
                        if (attachment.getSize() > (long)singleAttachmentLimit) {
                            // Large attachments are uploaded through an upload session
                            logger.log(Level.INFO, "Uploading using session for {0} - {1} bytes", new Object[]{attachment.getName(), attachment.getSize()});
                            AttachmentItem attachmentItem = new AttachmentItem();
                            attachmentItem.attachmentType = AttachmentType.FILE;
                            if (attachment.getContentType() != null) {
                                attachmentItem.contentType = attachment.getContentType();
                            }

                            attachmentItem.name = attachment.getName();
                            if (attachment.isInline()) {
                                attachmentItem.isInline = true;
                                // Angle brackets are stripped, so a content id of "<logo123>" is
                                // sent as "logo123".
                                attachmentItem.contentId = attachment.getContentId().replaceAll(">", "").replaceAll("<", "");
                            }

                            InputStream is;
                            // Content is taken from the file path first, then from Base64 inline
                            // text, then from the raw byte array.
                            if (attachment.getFilePath() != null) {
                                is = Files.newInputStream(Paths.get(attachment.getFilePath()));
                            } else if (attachment.isBase64EncodedInline()) {
                                is = new ByteArrayInputStream(Base64Coder.decode(attachment.getBase64EncodedInlineString()));
                            } else {
                                is = new ByteArrayInputStream(attachment.getContentBytes());
                            }

                            try {
                                // The declared upload size comes from available() on the opened
                                // stream, not from getSize().
                                attachmentItem.size = (long)is.available();
                                // The draft gets an upload session for this attachment, and
                                // LargeFileUploadTask then streams is into that session.
                                UploadSession uploadSession = senderConnectionMap.getGraphServiceClient().me().messages(messageDraftId).attachments().createUploadSession(AttachmentCreateUploadSessionParameterSet.newBuilder().withAttachmentItem(attachmentItem).build()).buildRequest(new Option[0]).post();
                                LargeFileUploadTask<AttachmentItem> uploadProvider = new LargeFileUploadTask(uploadSession, senderConnectionMap.getGraphServiceClient(), is, attachmentItem.size, AttachmentItem.class);
                                // The callback only logs progress. It replaces the reported
                                // readSoFar with an estimate: 5242880 when zero, otherwise the
                                // reported value plus 5242880, capped at totalSize. With totalSize
                                // 12000000 and a reported 5242880, it logs 10485760 and 87%.
                                // Nothing is logged unless debugEnabled is set.
                                uploadProvider.upload(0, null, new IProgressCallback() {
                                    public void progress(long readSoFar, long totalSize) {
                                        if (readSoFar == 0L) {
                                            readSoFar = 5242880L;
                                        } else {
                                            readSoFar = Math.min(readSoFar + 5242880L, totalSize);
                                        }


                                        if (GraphMailSender.this.debugEnabled) {
                                            logger.log(Level.INFO, "__DEBUG__: readSoFar ::{0}", readSoFar);
                                            logger.log(Level.INFO, "__DEBUG__: totalSize ::{0}", totalSize);
                                            logger.log(Level.INFO, "__DEBUG__: {0}% uploaded", readSoFar * 100L / totalSize);
                                        }

                                    }
                                });
                            } finally {
                                // Closing in finally releases the stream whether the upload
                                // succeeds or throws.
                                is.close();
                            }
                        } else {
                            logger.log(Level.INFO, "Uploading directly for {0} - {1} bytes", new Object[]{attachment.getName(), attachment.getSize()});
                            FileAttachment fileAttachment = new FileAttachment();
                            // The oDataType marks the JSON as a file attachment, because a
                            // message's attachments collection can hold more than one attachment
                            // kind.
                            fileAttachment.oDataType = "#microsoft.graph.fileAttachment";
                            if (attachment.getContentType() != null) {
                                fileAttachment.contentType = attachment.getContentType();
                            }

                            fileAttachment.name = attachment.getName();
                            if (attachment.isInline()) {
                                fileAttachment.isInline = true;
                                fileAttachment.contentId = attachment.getContentId().replaceAll(">", "").replaceAll("<", "");
                            }

                            // The source order is the same as in the upload-session branch, but
                            // here the whole content is read into memory before the single POST.
                            if (attachment.getFilePath() != null) {
                                fileAttachment.contentBytes = Files.readAllBytes(Paths.get(attachment.getFilePath()));
                            } else if (attachment.isBase64EncodedInline()) {
                                fileAttachment.contentBytes = Base64Coder.decode(attachment.getBase64EncodedInlineString());
                            } else {
                                fileAttachment.contentBytes = attachment.getContentBytes();
                            }

                            // getSize is narrowed to int; on this branch it is at most 3145728,
                            // which fits.
                            fileAttachment.size = (int)attachment.getSize();
                            ((AttachmentCollectionRequest)senderConnectionMap.getGraphServiceClient().me().messages(messageDraftId).attachments().buildRequest(new Option[0])).post(fileAttachment);
                        }
                    }

                    logger.log(Level.INFO, "Attachments uploaded in {0} ms", new Object[]{System.currentTimeMillis() - attach_start});
                }

                // Sending uses the draft's Graph id, and messageId is returned only after this
                // post succeeds.
                senderConnectionMap.getGraphServiceClient().me().messages(messageDraftId).send().buildRequest(new Option[0]).post();
                logger.log(Level.INFO, "__DEBUG__: Notification sent by Graph ---> mail sent in {0} ms ---> messageId {1}", new Object[]{(System.currentTimeMillis() - start_time),messageId});
                return messageId;
            } else {
                throw new MailException("Failed to save draft", (Throwable)null);
            }
        } catch (ClientException ce) {
            throw new MailException("Failed to send mail", ce);
        } catch (Exception ex) {
            throw new MailException("Failed to send mail", ex);
        } finally {
            if (permitAcquired) {
                GraphUtil.releaseLock();
            }

        }
    }

    /**
     * This class uses the Session only to build and write a MimeMessage locally. mail.host is
     * where JavaMail looks for a local host name, for example when it generates a Message-ID. The
     * name is "sdp-graph", or "ae-graph" for asset builds, and it stays "sdp-graph" if the build
     * check throws.
     */
    Session getSession(){
        Properties props = new Properties();
        String hostname = "sdp-graph";

        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                hostname = "ae-graph";
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting build info", ex);
        }

        props.setProperty("mail.host", hostname);
        props.setProperty("mail.smtp.host", hostname);
        return Session.getInstance(props);
    }

    /**
     * The complete MIME output is buffered in memory and encoded with the standard Base64
     * alphabet, with no line wrapping, which is the form the draft POST in send uploads.
     */
    String getEncodeMIMEString() throws Exception{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MimeMessage mm;
        mm = getMimeMessage(getSession(),false);
        mm.writeTo(baos);
        String mime_data = Base64.getEncoder().encodeToString(baos.toByteArray());
        baos.close();
        return mime_data;
    }

    @Override
    public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException {
        JSONObject json = new JSONObject();
        try {
            // The test message is built from fields rather than MIME. Its body is always HTML, and
            // no from address is set, so it is sent from the /me mailbox.
            Message message = new Message();
            message.toRecipients = GraphUtil.getRecipientList(outgoingMail.toAddress);
            message.subject = outgoingMail.title;
            ItemBody sampleBody = new ItemBody();
            sampleBody.contentType = BodyType.HTML;
            sampleBody.content = outgoingMail.description;
            message.body = sampleBody;
            senderConnectionMap.getGraphServiceClient().me().sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).build()).buildRequest(new Option[0]).post();
            json.put("response_status", MailUtilities.constructResponseMessage("success", this.bnd.getString("sdp.admin.testmail.outgoing.success")));
        } catch (ClientException ce) {
            String exception = MailUtilities.getInstance().getMailErrorMessage(MailUtilities.getInstance().getGraphErrorCode(ce,false));
            json.put("response_status", MailUtilities.constructResponseMessage("failure", this.bnd.getString("sdp.admin.testmail.outgoing.failed"), exception));
        }

        return json;
    }

    @Override
    public String getSampleMailContent() {
        // The page has the same layout as the EWS sample, with the Graph endpoint label and the
        // Graph API protocol name.
        String sampleMailContent = "<html><body><div>" + this.bnd.getString("sdp.admin.samplemail.content") + "</div><br>";
        sampleMailContent = sampleMailContent + "<table><tr><td>" + this.bnd.getString("mail.graph.endpoint") + "</td><td>:</td><td>" + this.senderConnectionMap.getHost() + "</td></tr>";
        sampleMailContent = sampleMailContent + "<tr><td>" + this.bnd.getString("common.server.port") + "</td><td>:</td><td>" + this.senderConnectionMap.getPortNumber() + "</td></tr>";
        sampleMailContent = sampleMailContent + "<tr><td>" + this.bnd.getString("common.protocol") + "</td><td>:</td><td>" + this.bnd.getString("mail.graph.api") + "</td></tr></table></body></html>";
        return sampleMailContent;
    }

    @Override
    public String getSampleSubject() {
        // The localized subject template receives the Graph API name as its single argument.
        return this.bnd.getString("sdp.admin.samplemail.subject", new String[]{this.bnd.getString("mail.graph.api")});
    }
}

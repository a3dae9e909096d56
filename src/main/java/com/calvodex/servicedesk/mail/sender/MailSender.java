/*
 * Prepares and sends one outgoing mail through a concrete sender chosen by mail-server key, and
 * leaves the transport itself to each subclass's send. A caller gets an instance from a public
 * getInstance, which attaches the connection settings, and then calls sendMail. sendMail runs a
 * fixed pipeline: loadProperties, then validate (which also resolves the From address), then
 * prepareForSending (body rewriting, inline images, attachments), then the subclass send, and
 * onExit always runs at the end. The mail's fields are copied into instance state that the later
 * steps read and rewrite, and the attachments list gathers inline images and regular files for
 * send to deliver. Failures travel as MailException inside the pipeline and leave sendMail as a
 * ServiceDeskException with a normalised error code.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The attachments and files lists are only appended to and never cleared in this class, so their
 * contents build up over the life of an instance.
 */
public abstract class MailSender {
    
    private static final Logger logger = Logger.getLogger(MailSender.class.getName());

    /**
     * The mail being sent; kept so the error logging and the inline-image authorisation can pass
     * it on to MailUtilities.
     */
    OutgoingMail outgoingMail;
    /**
     * Connection settings for the chosen server, supplying the default From address and name; it
     * must be set before loadProperties, which reads its debug flag.
     */
    SenderConnectionMap senderConnectionMap;

    String fromAddress;
    /**
     * Set only when an MSP sender replaces the From address, and then holds the connection's
     * default From address.
     */
    String senderAddress=null;
    String fromName;
    String toAddress;
    String ccAddress;
    String bccAddress;
    String title;
    String sender;
    String description;
    String module;
    Long moduleId;
    String contentType;
    Long queueId;
    Long userId;
    String[] fileAttachmentPaths;
    ArrayList<Long> attachmentIds;
    /**
     * Canonical paths of temporary files fetched for attachment-API ids; onExit deletes each of
     * them.
     */
    List<String> files = new LinkedList<>();

    boolean sendPartial;
    String inReplyTo;
    
    ArrayList<String> reportTitles;
    boolean systemNotification;
    ArrayList <ByteArrayOutputStream> generatedReports;
    String attachmentDataSourceType;
    String instanceId;
    public boolean sentUsingAlternateHost = false;
    
    SDResourceBundle bnd = null;

    /**
     * Everything send attaches: inline images with their content ids, local files, attachment-API
     * files and generated reports.
     */
    List<MailAttachment> attachments = new LinkedList<>();
    boolean debugEnabled = false;

    /**
     * Maps content id to file path; each entry becomes an inline attachment under that exact id.
     */
    HashMap inlineAttachments = null;

    /**
     * If building the resource bundle fails, the error is logged and bnd stays null, so
     * construction never fails here.
     */
    public MailSender() {
        try {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting userid while creating MailSender instance", ex);
        }
    }

    /**
     * Uses the outgoing server currently selected in settings with its default connection map; a
     * MailException passes through unchanged, and any other exception is wrapped.
     */
    public static MailSender getInstance() throws MailException {

        logger.log(Level.INFO, "Going to get enabled MailSender instance");
        try {
            String mailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
            logger.log(Level.INFO, "Enabled outgoing server {0}", mailServer);
            MailSender sender = MailSender.getInstance(mailServer);
            sender.setSenderConnectionMap(MailUtilities.getInstance().getOutgoingConnectionMap(mailServer));
            return sender;
        } catch(MailException mse) {
            throw mse;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting MailSender instance", ex);
            throw new MailException("Failed to get MailSender instance", ex);
        }
    }

    /**
     * Same as the no-argument form, but for an explicit server and authentication type; the
     * connection map is looked up for that pair.
     */
    public static MailSender getInstance(String mailServer, String authType) throws MailException {
        try {
            logger.log(Level.INFO, "Going to get MailSender instance for {0} mailserver with {1} authtype", new String[] {mailServer, authType});
            MailSender sender = MailSender.getInstance(mailServer);
            sender.setSenderConnectionMap(MailUtilities.getInstance().getOutgoingConnectionMap(mailServer, authType));
            return sender;
        } catch(MailException mse) {
            throw mse;
        } catch(Exception ex) {
            throw new MailException("Exception in getInstance for the given mailserver and authtype", ex);
        }
    }

    /**
     * Maps the key to a concrete subclass, and any other key, null included, throws with code 405.
     * The returned sender has no connection map yet.
     */
    private static MailSender getInstance(String mailServer) throws MailException {
        MailSender sender;

        logger.log(Level.INFO, "Going to get {0} MailSender instance", mailServer);
        if("javamail".equals(mailServer)) {
            sender = new JavaMailSender();
        } else if("ews".equals(mailServer)) {
            sender = new EWSMailSender();
        } else if("graph".equals(mailServer)) {
            sender = new GraphMailSender();
        } else {
            throw new MailException("No MailSender available", null, 405);
        }
        return sender;
    }

    void setSenderConnectionMap(SenderConnectionMap connectionMap) {
        this.senderConnectionMap = connectionMap;
    }

    /**
     * Copies the mail's fields into this sender, so later steps can reassign title and description
     * without changing the mail's own fields; list fields such as attachmentIds are assigned by
     * reference.
     */
    void loadProperties(OutgoingMail mail) throws MailException {
        
        this.outgoingMail = mail;
        this.toAddress = mail.toAddress;
        this.ccAddress = mail.ccAddress;
        this.bccAddress = mail.bccAddress;
        this.title = mail.title;
        this.sender = mail.sender;
        this.description = mail.description;
        this.module = mail.module;
        this.moduleId = mail.moduleId;
        this.contentType = mail.contentType;
        this.queueId = mail.queueId;
        this.userId = mail.userId;
        this.fileAttachmentPaths = mail.getFileAttachmentPaths();
        this.attachmentIds = mail.attachmentIds;
        this.sendPartial = mail.sendPartial;
        this.inReplyTo = mail.inReplyTo;
        this.reportTitles = mail.reportTitles;
        this.systemNotification = mail.systemNotification;
        this.generatedReports = mail.generatedReports;
        this.attachmentDataSourceType = mail.attachmentDataSourceType;
        this.instanceId = mail.instanceId;
        // Needs senderConnectionMap to be set already; both public getInstance methods set it
        // before returning.
        this.debugEnabled = this.senderConnectionMap.isDebugEnabled();
        this.inlineAttachments = mail.inlineAttachments;

        // An absent type means plain text; prepareForSending and isPlainTextMail compare against
        // this exact string, so any other value, e.g. text/html, takes the HTML path.
        if(MailUtilities.isNullOrEmptyString(this.contentType))  {
            this.contentType = "text/plain";
        }

        logger.log(Level.FINE, "sender >>> {0}", this.sender);
        logger.log(Level.FINE, "toAddress >>> {0}", this.toAddress);
        logger.log(Level.FINE, "title >>> {0}", this.title);
        logger.log(Level.FINE, "description >>> {0}", this.description);
        logger.log(Level.FINE, "ccAddress >>> {0}", this.ccAddress);
        logger.log(Level.FINE, "bccAddress >>> {0}", this.bccAddress);
    }


    String getFromAddress() {
        return this.senderConnectionMap.getFromAddress();
    }

    String getFromName() {
        return this.senderConnectionMap.getFromName();
    }


    /**
     * Rejects in this order: a retired or expired helpdesk (410, also logged as a sending error
     * here), an empty To (408, which sendMail treats as a silent skip), and a mail with neither
     * subject nor body (409). A mail with only a subject or only a body passes.
     */
    void validate() throws MailException {
        if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            MailException sde = new MailException("Mail sending failed as the current portal ::" + MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk()) + ":: is retired/expired.", 410);
            MailUtilities.getInstance().logSendingError(outgoingMail, sde);
            throw sde;
        }
        if(MailUtilities.isNullOrEmptyString(this.toAddress)) {
            throw new MailException("To address is null or empty. Hence, not sending the mail", 408);
        }

        if (MailUtilities.isNullOrEmptyString(this.title) && MailUtilities.isNullOrEmptyString(this.description)) {
             logger.log(Level.INFO,"Subject and description is empty or null. Hence, this mail is not sent.");
             logger.log(Level.INFO,"Mail details are : \n");
             logger.log(Level.FINE, "From Address : {0} \tToAddress : {1} \tccAddress : {2}\t", new Object[]{fromAddress, toAddress, ccAddress});
             // Prints the current call stack to standard error, which shows where the empty mail
             // came from.
             Thread.dumpStack();
             throw new MailException("Subject and description are either null or empty string. Hence, the mail is not sent.", 409);
        }

        // Line breaks are removed, not replaced, so "Hello\r\nWorld" becomes "HelloWorld"; CRLF
        // goes first so that the second replace does not leave a lone CR behind.
        if (this.title != null) {
            this.title=this.title.replaceAll("\r\n", "");
            this.title=this.title.replaceAll("\n", "");
        }
        // The From address is resolved only after every check passes, so rejected mails skip its
        // lookups.
        loadFromAddress();
    }

    /**
     * Resolves From with later rules overriding earlier ones. It starts with the mail's sender; a
     * queue's reply address and sender name replace it, or, when there is no queue, a user id
     * gives that user's contact email. Under an MSP license a requester session takes the MSP
     * sender, and an address still empty is looked up from To/Cc and then from the user id.
     * Anything still null or empty falls back to the connection defaults.
     */
    void loadFromAddress() throws MailException {

        try {
            this.fromAddress = this.sender;
            this.fromName = null;

            // queueId takes precedence; the user lookup runs only when no queue is given.
            if (queueId != null ) {
                logger.log(Level.INFO, "F_ADD : queueId : {0}", queueId);
                Vector senderDetails = ServiceDeskUtil.getInstance().getSenderDetails(queueId);
                if(senderDetails != null) {
                    Hashtable senderDetailsMap = (Hashtable) senderDetails.elementAt(0);
                    // A queue row without REPLYADDRESS sets fromAddress to null here, and the
                    // connection default takes over further down.
                    this.fromName = (String) senderDetailsMap.get("SENDERNAME");
                    this.fromAddress = (String) senderDetailsMap.get("REPLYADDRESS");
                }
                logger.log(Level.FINE, "F_NAME : fromName : {0}", this.fromName);
                logger.log(Level.FINE, "F_ADD : fromAddres : {0}", this.fromAddress);

            } else if(userId != null) {
                DataObject aaaConInfoDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                if(aaaConInfoDo.containsTable("AaaContactInfo")) {
                    this.fromAddress = (String)aaaConInfoDo.getFirstValue("AaaContactInfo", "EMAILID");
                }
            }


                // Read before the MSP branch because it serves both as the final fallback and as
                // senderAddress when an MSP address is chosen.
                String defaultFromAddress = getFromAddress();
                String defaultFromName = getFromName();


            if (ServiceDeskUtil.isMSPLicense()) {
	    	    if(ServiceDeskUtil.getInstance().getUserId()!=null && "requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) { //to have all the replies from the respective From email-id of the msp
                                HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(ServiceDeskUtil.getInstance().getUserId());
                                if (senderInfo != null) {
                                    // Only the first key of the map is used, and its value becomes
                                    // the display name; with several entries, which key comes
                                    // first depends on HashMap iteration order.
                                    this.fromAddress = (String) senderInfo.keySet().toArray()[0];
                                    this.fromName = (String) senderInfo.get(this.fromAddress);
                                    this.senderAddress=defaultFromAddress;
                                }
                	    	}
						
                // Runs only when no address was found yet, trying the To/Cc based lookup before
                // the user id one.
                if (fromAddress == null || fromAddress.equals("")){
                    HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(toAddress, ccAddress);
                    if (senderInfo == null) {
                        senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(userId);
                    }
                    if (senderInfo != null) {
                        this.fromAddress = (String) senderInfo.keySet().toArray()[0];
                        this.fromName = (String) senderInfo.get(this.fromAddress);
                        this.senderAddress=defaultFromAddress;
                    }
                }
            }

            // Name and address are replaced together, so a queue sender name is dropped when the
            // queue gave no reply address.
            if (this.fromAddress == null || this.fromAddress.equals("")) {
                this.fromAddress = defaultFromAddress;
                this.fromName = defaultFromName;
            }

            logger.log(Level.FINE, " fromAddress ---------> {0}", this.fromAddress);
            logger.log(Level.FINE, " fromName ---------> {0}", this.fromName);
        } catch(Exception ex) {
            throw new MailException("Failed to get from address", ex, 18009);
        }

        if(this.fromAddress == null) {
            throw new MailException("From address is null", 18011);
        }
    }

    /**
     * Rewrites the body for its content type and expands video links, then collects inline images
     * before the other attachments, so inline entries come first in attachments.
     */
    void prepareForSending() throws MailException {

        // Plain-text mails have their HTML removed and any other type gets a paragraph style block
        // prepended; if stripping fails, the error is logged and the original body is kept.
        if("text/plain".equals(this.contentType)) {
            logger.log(Level.INFO, "ContentType is null or text/plain. So, getting plain text description");
            try {
                this.description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(this.description);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while getting HTML Striped value", e);
            }
        } else {
            this.description = "<style>p { margin-top:0px; margin-bottom:0px;font-family: Arial, Helvetica, sans-serif;font-size:13px;}</style>" + this.description; //No I18N
        }

        // If this fails, the error is logged and the body from the previous step is used.
        try {  
            this.description = NotificationFactory.getInstance().constructVideoUrl(this.description);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while constructing video url", ex);
         }

        // Must follow the body rewriting, because inline-image handling replaces img src values in
        // description with cid references.
        loadInlineImages();
        loadAttachments();

    }

    /**
     * Replaces description with the version whose image sources point at content ids.
     */
    private void loadInlineImages() {
        description = fixAndGetImageUrls(outgoingMail, description);
    }

    /**
     * Collects three kinds in order: local file paths, temp files for attachment-API ids, and
     * in-memory reports. Any exception aborts the whole step as a MailException.
     */
    private void loadAttachments() throws MailException {

        try {
            // Attachments given as file paths
            if(fileAttachmentPaths != null) {
                for(String attachmentPath : fileAttachmentPaths) {
                    File file = new File(attachmentPath);
                    logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}", new String[] {String.valueOf(file.exists()), String.valueOf(file.isFile())});
                    // Empty paths, missing files and directories are skipped without a log entry.
                    if(!attachmentPath.equals("") && file.exists() && file.isFile()) {
                        String fileName = file.getName();
                        long fileSize = FileUtils.sizeOf(file); 
                        MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(attachmentPath).setAttachmentSize(fileSize).setIsInline(false).build();
                        this.attachments.add(mailAttachment);
                    }
                }
            }

            // Attachments uploaded through the attachment api
            if(attachmentIds != null) {
                for(Long id : attachmentIds) {
                    File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(id);
                    String attachmentPath = file.getCanonicalPath();
                    // Recorded before the existence check, so onExit also tries to delete paths
                    // that were never attached.
                    this.files.add(attachmentPath);
                    if(!attachmentPath.equals("") && file.exists() && file.isFile()) {
                        String fileName = file.getName();
                        long fileSize = FileUtils.sizeOf(file);
                        MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(attachmentPath).setAttachmentSize(fileSize).setIsInline(false).build();
                        this.attachments.add(mailAttachment);
                    } else {
                        logger.log(Level.SEVERE, "Attachment not added | AtttachmentId : {0} | file.exists() : {1} | file.isFile() : {2}", new Object[] {id, file.exists(), file.isFile()});
                    }
                }
            }
   
            // Titles and reports are paired by index, so generatedReports needs at least as many
            // entries as reportTitles. A title "Sales/Q1" with type pdf is named "Sales-Q1.pdf",
            // and a null title gets a random UUID name.
            if(reportTitles != null && (!reportTitles.isEmpty())) {
                int numberOfTitles = reportTitles.size();
                for(int i=0; i<numberOfTitles; i++) {
                    String reportTitle = reportTitles.get(i);
                    ByteArrayOutputStream attachmentDataSource = generatedReports.get(i);

                    String fileName;
                    if(reportTitle != null) {
                        fileName = reportTitle.replaceAll("/", "-");
                    } else {
                        fileName = UUID.randomUUID().toString();
                    }
                    fileName = fileName + "." + attachmentDataSourceType;
                    String contentType = ReportUtil.getInstance().getAttachmentType(attachmentDataSourceType);
                    byte[] contentBytes = attachmentDataSource.toByteArray();
                    long size = attachmentDataSource.size();
                    // The bytes and the size are read before the stream is closed.
                    attachmentDataSource.close();

                    MailAttachment mailAttachment = new MailAttachment.Builder().setIsInline(false).setName(fileName).setAttachmentSize(size).setByteArrayAttachment(true).setContentType(contentType).setContentBytes(contentBytes).build();
                    this.attachments.add(mailAttachment);
                }
            }
        } catch(Exception ex) {
            throw new MailException("Exception in loadAttachments process", ex);
        }
    }
    
    /**
     * Deletes the attachment-API temp files; sendMail calls this in finally, so they are removed
     * after success and failure alike, and a failed delete is logged while the loop goes on.
     */
    void onExit() {
        if (files.size() > 0) {
            for (String f: files) {
                try {
                    AttachmentAPIUtil.getInstance();
		            AttachmentAPIUtil.deleteTmpFile(new File(f));
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Exception occurred while deleting the unzipped files", e);
                }
            }
        }
    }
    

    /**
     * Transport step of each subclass; it runs after prepareForSending, so it sees the final
     * description, fromAddress, fromName and attachments, and sendMail returns its result
     * unchanged.
     */
    abstract String send() throws MailException;

    /**
     * Runs the pre-hook and then the pipeline, where each step relies on state set by the one
     * before. An empty To (408) makes this return null instead of throwing.
     */
    public String sendMail(OutgoingMail outgoingMail) throws ServiceDeskException {
        try {
            long startTime = System.currentTimeMillis();

            MailUtilities.getInstance().preHookForSendMail(outgoingMail);
            loadProperties(outgoingMail);
            validate();
            prepareForSending();

            if(this.debugEnabled) {
                logger.log(Level.INFO, "__DEBUG__: Prepared for sending in {0} ms", (System.currentTimeMillis() - startTime));
            }

            return send();
        } catch(MailException mse) {
            this.logWithCause(Level.SEVERE, "Exception while sending mail", mse);

            int errorCode = mse.getErrorCode();

            if(errorCode == 408) {
                logger.log(Level.INFO, mse.getMessage());
                return null;
            } 
            // Codes are narrowed to four: 411 becomes 18012, 18009, 18011 and 18012 are kept, and
            // anything else becomes 18013, so a retired helpdesk (410) is reported as 18013.
            if(errorCode == 411) {
                errorCode = 18012;
            }
            if(  errorCode != 18009 && errorCode != 18012 && errorCode != 18011) {
                errorCode = 18013;
            }
            ServiceDeskException sde = new ServiceDeskException("Exception in sending mail", mse.getCause());
            sde.setErrorCode(errorCode);
            // The logged exception keeps the original cause.
            MailUtilities.getInstance().logSendingError(outgoingMail, sde);

            // Without mail debug, the thrown exception is rebuilt with no cause, so callers get
            // only the code and a generic message.
            if(!MailUtilities.getInstance().isMailDebugEnabled()) {
                sde = new ServiceDeskException("Exception in sending mail");
                sde.setErrorCode(errorCode);
                throw sde;
            }

            throw sde;
        } finally {
            // Temp files are deleted even when a step throws or the 408 path returns null.
            onExit();
        }
    }

    /**
     * Prefixes the concrete class name and attaches the stack trace only when mail debug is on;
     * any failure while logging is swallowed, so logging cannot break the error path.
     */
    public void logWithCause(Level level, String message, Throwable cause) {
        try {
            boolean isDebugEnabled = MailUtilities.getInstance().isMailDebugEnabled();
            message = this.getClass().getName() + ": " + message; //No I18N
            cause = isDebugEnabled ? cause : null;
            logger.log(level, message, cause);
        } catch(Exception e) {
        }
    }

    public abstract String getSampleMailContent();

    public abstract String getSampleSubject();

    /**
     * True only for the exact string text/plain, which loadProperties also uses as the default.
     */
    boolean isPlainTextMail() {
        return  "text/plain".equals(this.contentType); //No I18N
    }

    public abstract JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException;

    /**
     * Rewrites img sources in the body into forms send can deliver and registers the matching
     * inline attachments. Three src forms are handled for each image: paths containing inline,
     * /api/v3 media URLs and data:image URIs. If one image fails, the error is logged and the next
     * image is still tried. If the method fails as a whole, the body is returned as far as it had
     * been rewritten.
     */
    private String fixAndGetImageUrls(OutgoingMail mail, String content) {
        try {
            Document doc = Jsoup.parse(content);
            Elements imageElements = doc.getElementsByTag("img"); //No I18N
            HashMap<Long, String> unAuthorizedImageIdVsAPIUrls = new HashMap<Long, String>();

            // Only files whose canonical path falls under rootDir/inlineimages/ or rootDir/inline/
            // are attached, so ../ segments are resolved before the prefix check.
            String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
            String inlineImagesPath = rootDir + File.separator + "inlineimages" + File.separator; //No I18N
            String inlinePath = rootDir + File.separator + "inline" + File.separator; //No I18N

            logger.log(Level.FINE, "inlineImagesPath :: {0} & inlinePath ::{1}", new String[]{inlineImagesPath, inlinePath});

            for (Element imageElement : imageElements) {
                try {
                    String srcAttrValue = imageElement.attr("src"); //No I18N

                    int index = srcAttrValue.indexOf("inline"); //No I18N
                    if (index > 0) {
                        String newUrl = srcAttrValue.substring(index - 1);
                        if(newUrl.indexOf("inline/") > 0) { //No I18N
                            newUrl = ".." + File.separator + "webapps" + File.separator + "ROOT" + newUrl; //No I18N
                        } else {
                            newUrl = ".." + File.separator + newUrl;//No I18N
                        }

                        File file = new File(newUrl);
                        String srcPath = file.getCanonicalPath();
                        logger.log(Level.FINE, "Image path ::{0}", srcPath);
                        if (srcPath.startsWith(inlineImagesPath)||srcPath.startsWith(inlinePath)) {
                            content = addInlineImage(content, newUrl, srcAttrValue, null);
                        } else {
                            logger.log(Level.INFO, "Failed to add inline image - src ::{0} whose canonical path ::{1}", new String[]{srcAttrValue, srcPath});
                        }
                    }

                    index = srcAttrValue.indexOf("/api/v3"); //No I18N
                    if (index >= 0) {
                        URI apiURI = new URI(srcAttrValue);
                        String apiPath = apiURI.getPath();
                        long imageId = Long.parseLong(apiPath.substring(apiPath.lastIndexOf("/") + 1));
                        unAuthorizedImageIdVsAPIUrls.put(imageId, srcAttrValue);
                    }

                    // For data:image/png;base64,AAAA the type is image/png, the payload is AAAA
                    // and the name is the current millis plus .png, and the recorded size is the
                    // base64 text length. Every occurrence of the URI in content is replaced by
                    // cid:Image plus ten UUID characters, which is the attachment's content id
                    // with cid: in front.
                    if(srcAttrValue.startsWith("data:image/")) { //No I18N
                        String[] dataContent = srcAttrValue.split(";");
                        String imageType = dataContent[0].split(":")[1];
                        String byteArr = dataContent[1].split(",")[1]; //No I18N

                        String random = UUID.randomUUID().toString().substring(0, 10);
                        String cid = "cid:Image" + random; //No I18N
                        String contentId = "Image" + random; //No I18N

                        String name = System.currentTimeMillis() + "." + imageType.substring((imageType.indexOf("/"))+1);

                        MailAttachment mailAttachment = new MailAttachment.Builder().setBase64EncodedInline(true).setBase64EncodedInlineString(byteArr).setName(name).setIsInline(true).setContentType(imageType).setContentId(contentId).setAttachmentSize(byteArr.length()).build();                       

                        this.attachments.add(mailAttachment);
                        content = content.replace(srcAttrValue, cid);
                    }


                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Unexpected error occurred in getting the src from img tag", ex);
                }
            }

            // Only ids returned by authorizeInlineMedia are attached. Any URL still in the
            // unauthorised map after that call is removed from the body, which leaves its src
            // empty.
            if (unAuthorizedImageIdVsAPIUrls.size() > 0) {
                HashMap<Long, String> authorizedImageIdVsAPIUrls = MailUtilities.authorizeInlineMedia(mail, unAuthorizedImageIdVsAPIUrls);
                if (unAuthorizedImageIdVsAPIUrls.size() > 0) {
                    for (Long imageId : unAuthorizedImageIdVsAPIUrls.keySet()) {
                        content = content.replace(unAuthorizedImageIdVsAPIUrls.get(imageId), "");
                    }
                }
                ArrayList<Long> imageIdList = new ArrayList<>(authorizedImageIdVsAPIUrls.keySet());
                DataObject mediaDO = InlineImageUtil.getInstance().getImageDO(imageIdList);
                // Each media row is joined to its file row to get a stored path, which is made
                // absolute and attached under the URL first seen for that media id.
                Iterator mediaDOItr = mediaDO.getRows("MediaDetails"); //No I18N
                while (mediaDOItr.hasNext()) {
                    Row mediaRow = (Row) mediaDOItr.next();
                    Row fileRow = InlineImageUtil.getFileRow(mediaDO, mediaRow.getLong("FILEID"));
                    String mediaPath = fileRow.getString("PATH");
                    mediaPath = InlineImageUtil.getAbsolutePath(mediaPath);
                    long mediaId = mediaRow.getLong("MEDIAID");

                    content = addInlineImage(content, mediaPath, authorizedImageIdVsAPIUrls.get(mediaId), null);
                }
            }

            // Inline attachments of the mail, keyed by content id
            if(this.inlineAttachments != null) { //No I18N
                // These keep their given content id, so the body is not rewritten for them.
                Iterator inlineAttIterator = this.inlineAttachments.keySet().iterator();
                while(inlineAttIterator.hasNext()) {
                    String contentId = (String) inlineAttIterator.next();
                    String filePath = (String) inlineAttachments.get(contentId);
                    content = addInlineImage(content, filePath, null, contentId);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error occurred in fixAndGetImageUrls method", ex);
        }
        return content;
    }

    /**
     * Adds one file as an inline attachment and returns the possibly rewritten body. A null path
     * changes nothing. A missing file removes each img whose src equals srcAttrValue. Otherwise a
     * new cid replaces every occurrence of srcAttrValue, unless overrideContentId is given.
     */
    private String addInlineImage(String content, String filePath, String srcAttrValue, String overrideContentId) {
        try {

            if(filePath == null) {
                return content;
            }

            File file = new File(filePath);

            if(!file.exists()) {
                Document doc = Jsoup.parse(content);
                Elements imgElements = doc.select("img[src=" + srcAttrValue + "]");  //No I18N
                for(Element imgElement : imgElements) {
                    imgElement.remove();
                }
                // Jsoup re-serialises the whole document, so formatting outside the removed images
                // can differ from the input.
                content = doc.html();
                logger.log(Level.INFO, "The inline image does not exist::filePath::{0}::srcAttrValue::{1}", new String[]{filePath, srcAttrValue});
                return content;
            }

            String fileName = file.getName();

            String contentId;
            if(overrideContentId != null) {
                contentId = overrideContentId;
            } else {
                String random = UUID.randomUUID().toString().substring(0, 10);
                String cid = "cid:Image" + random; //No I18N
                contentId = "Image" + random; //No I18N
                content = content.replace(srcAttrValue, cid);
            }

            // The type comes from the file extension and defaults to png when there is no dot or
            // the name starts with one: photo.jpg gives image/jpg, while .hidden and README give
            // image/png.
            String extn = "png"; //No I18N
            int ext = fileName.lastIndexOf("."); //No I18N
            if(ext > 0) {
                extn = fileName.substring(ext + 1);
            }
            String contentType = "image/" + extn; //No I18N

            MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(file.getCanonicalPath()).setIsInline(true).setContentId(contentId).setContentType(contentType).setAttachmentSize(FileUtils.sizeOf(file)).build();
            this.attachments.add(mailAttachment);

        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while adding inline image into attachments list", ex);
        }

        return content;
    }
}

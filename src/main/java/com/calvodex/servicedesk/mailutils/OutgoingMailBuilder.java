/*
 * Collects the fields of an outgoing mail through chained setters, each storing one value and
 * returning the same builder, then hands the whole builder to the OutgoingMail constructor. Plain
 * mail fields and notification fields live side by side. build and buildWithAttachments pass false
 * as the notification flag, while buildForNotification passes true, so one set of setters serves
 * both paths. Setters store the lists and maps they are given as they are, without copying them.
 * Calling a setter twice keeps the later value. Fields are package-private or public, so code in
 * this package can read them without getters.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OutgoingMailBuilder {

    /**
     * Every mail field starts as null or false, so a setter that is never called leaves its value
     * unset when the builder reaches the OutgoingMail constructor.
     */
    String sender = null;
    String toAddress = null;
    String ccAddress = null;
    String bccAddress = null;
    String title = null;
    String description = null;
    String contentType = null;
    ArrayList<Long> attachmentIds = null;
    Long userId = null;
    Long queueId = null;
    String inReplyTo = null;
    String reportTitle = null;
    String module = null;
    Long moduleId = null;
    /**
     * sendPartial is the only mail flag that defaults to true, so setSendPartial(false) is needed
     * to turn it off.
     */
    boolean sendPartial = true;
    boolean systemNotification = false;
    /**
     * Read from the MailUtilities singleton once, when each builder is created, and no setter
     * changes it afterwards.
     */
    String instanceId = MailUtilities.getInstance().getInstanceIdHeaderValue();
    /**
     * Raw HashMap with no declared key or value types; setInlineAttachments stores the caller's
     * map as it is.
     */
    HashMap inlineAttachments = null;
    String attachmentDataSourceType = null;
    ArrayList<String> reportTitles = null;
    ArrayList<ByteArrayOutputStream> generatedReports = null;
    boolean hasBase64Inline = false;

    // Notification properties
    public Long recipientId = null;
    /**
     * These notification fields are public, so callers can assign them directly as well as through
     * the setters below; only buildForNotification passes true as the notification flag alongside
     * them.
     */
    public Long senderId = null;
    public String notificationType = null;
    public String messageId = null;
    public boolean isPublic = false;
    public Long createdTime = null;
    public JSONObject notificationJson = null;
    public String notificationAttachmentAPIUrl = null;
    public Entity notificationEntity = null;
    /**
     * Unlike the other notification fields this one has a default, "attachments", kept unless
     * setNotificationAttachmentFieldName replaces it.
     */
    public String notificationAttachmentFieldName = "attachments";
    public boolean hasNotificationInlineImage = false;
    /**
     * Starts as an empty map rather than null; setNotificationInlineImageMap replaces the whole
     * map instead of merging into it, and passing null leaves the field null.
     */
    public HashMap notificationInlineImageMap = new HashMap();

    public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments) {
        this.inlineAttachments = inlineAttachments;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        this.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setAttachmentIds(ArrayList<Long> attachmentIds) {
        this.attachmentIds = attachmentIds;
        return this;
    }

    public OutgoingMailBuilder setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public OutgoingMailBuilder setQueueId(Long queueId) {
        this.queueId = queueId;
        return this;
    }

    public OutgoingMailBuilder setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
        return this;
    }

    public OutgoingMailBuilder setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        this.module = module;
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public OutgoingMailBuilder setSendPartial(boolean sendPartial) {
        this.sendPartial = sendPartial;
        return this;
    }

    public OutgoingMailBuilder setAttachmentDataSourceType(String attachmentDataSourceType) {
        this.attachmentDataSourceType = attachmentDataSourceType;
        return this;
    }

    public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64Inline) {
        this.hasBase64Inline = hasBase64Inline;
        return this;
    }

    public OutgoingMailBuilder setReportTitles(ArrayList<String> reportTitles){
        this.reportTitles = reportTitles;
        return this;
    }

    public OutgoingMailBuilder setGeneratedReports(ArrayList<ByteArrayOutputStream> generatedReports){
        this.generatedReports = generatedReports;
        return this;
    }

    public OutgoingMailBuilder setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
        return this;
    }

    public OutgoingMailBuilder setSenderId(Long senderId) {
        this.senderId = senderId;
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType) {
        this.notificationType = notificationType;
        return this;
    }

    public OutgoingMailBuilder setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    /**
     * The only setter whose parameter name differs from its field's: it writes isPublic.
     */
    public OutgoingMailBuilder setPublic(boolean aPublic) {
        isPublic = aPublic;
        return this;
    }

    public OutgoingMailBuilder setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public OutgoingMailBuilder setNotificationJson(JSONObject notificationJson) {
        this.notificationJson = notificationJson;
        return this;
    }

    public OutgoingMailBuilder setNotificationAttachmentAPIUrl(String notificationAttachmentAPIUrl) {
        this.notificationAttachmentAPIUrl = notificationAttachmentAPIUrl;
        return this;
    }

    /**
     * Despite the name, this fills notificationEntity.
     */
    public OutgoingMailBuilder setNotificationAttachmentEntity(Entity notificationEntity) {
        this.notificationEntity = notificationEntity;
        return this;
    }

    public OutgoingMailBuilder setNotificationAttachmentFieldName(String notificationAttachmentFieldName) {
        this.notificationAttachmentFieldName = notificationAttachmentFieldName;
        return this;
    }

    public OutgoingMailBuilder setHasNotificationInlineImage(boolean hasInlineImage) {
        this.hasNotificationInlineImage = hasInlineImage;
        return this;
    }

    public OutgoingMailBuilder setNotificationInlineImageMap(HashMap inlineImageMap) {
        this.notificationInlineImageMap = inlineImageMap;
        return this;
    }

    /**
     * Builds with the notification flag false; any notification fields that were set are still on
     * the builder handed over.
     */
    public OutgoingMail build() {
        return build(false);
    }

    /**
     * The attachment paths are assigned to the mail after construction, so the OutgoingMail
     * constructor never sees them; the array reference itself is stored.
     */
    public OutgoingMail buildWithAttachments(String[] fileAttachmentPaths) {
        OutgoingMail mail = build();
        mail.fileAttachmentPaths = fileAttachmentPaths;
        return mail;
    }

    public OutgoingMail buildForNotification() {
        return build(true);
    }

    /**
     * Every public build method comes through here, and each call creates a new mail from the
     * builder's current state, so one builder can yield several mails.
     */
    private OutgoingMail build(boolean buildNotificationProperties) {
        return new OutgoingMail(this, buildNotificationProperties);
    }
}

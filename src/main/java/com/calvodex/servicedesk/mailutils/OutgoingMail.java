/*
 * Carries one outgoing message from its builder to the sending code: addressing, subject and body,
 * attachment references, generated reports, tracking ids and an optional block of notification
 * metadata. The protected constructor copies each value from an OutgoingMailBuilder and passes
 * title and description through MailUtilities.sanitizeContent. It copies the notification fields
 * only when asked; otherwise they keep their declared defaults. appendNotificationProperties can
 * add those fields later from a builder.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OutgoingMail {
  public String sender = null;  
  public String toAddress = null;  
  public String ccAddress = null;  
  public String bccAddress = null;  
  public String title = null;
  public String description = null;
  public String contentType = null;
  /**
   * This field is package-private and the constructor does not set it, so it stays null unless
   * code in this package assigns it, and getFileAttachmentPaths returns the array itself.
   */
  String[] fileAttachmentPaths = null;
  public ArrayList<Long> attachmentIds = null;
  public Long userId = null;
  public Long queueId = null;
  public String inReplyTo = null; 
  public String reportTitle = null;
  public String module = null;
  public Long moduleId = null;  
  public boolean sendPartial = false;  
  public boolean systemNotification = false;
  public String instanceId = "";
  public HashMap inlineAttachments = null;
  public String attachmentDataSourceType = null;
  public boolean hasBase64Inline = false;
  public ArrayList<String> reportTitles = null;
  public ArrayList<ByteArrayOutputStream> generatedReports = null; 
  /**
   * Initialised before the constructor body runs, which lets the constructor call sanitizeContent
   * on the builder's title and description.
   */
  private MailUtilities mailUtilities = MailUtilities.getInstance();
  public Long recipientId;
  public Long senderId;
  public String notificationType;
  public String messageId;
  public boolean isPublic;
  public Long createdTime;
  
  public JSONObject notificationJson;
  public String notificationAttachmentAPIUrl = null;
  public Entity notificationEntity = null;
  public String notificationAttachmentFieldName = null;
  public boolean hasNotificationInlineImage = false;
  public HashMap notificationInlineImageMap = null;

  
  
  
  protected OutgoingMail(OutgoingMailBuilder outgoingMailBuilder, boolean buildNotificationProperties) {
    this.sender = outgoingMailBuilder.sender;
    this.toAddress = outgoingMailBuilder.toAddress;
    this.ccAddress = outgoingMailBuilder.ccAddress;
    this.bccAddress = outgoingMailBuilder.bccAddress;
    this.title = mailUtilities.sanitizeContent(outgoingMailBuilder.title);
    this.description = mailUtilities.sanitizeContent(outgoingMailBuilder.description);
    this.contentType = outgoingMailBuilder.contentType;
    // Lists, maps and arrays are assigned by reference, so the mail and its builder share
    // attachmentIds, inlineAttachments, reportTitles and generatedReports, and changing the
    // builder's collections after construction changes this mail.
    this.attachmentIds = outgoingMailBuilder.attachmentIds;
    this.userId = outgoingMailBuilder.userId;
    this.queueId = outgoingMailBuilder.queueId;
    this.inReplyTo = outgoingMailBuilder.inReplyTo;
    this.reportTitle = outgoingMailBuilder.reportTitle;
    this.module = outgoingMailBuilder.module;
    this.moduleId = outgoingMailBuilder.moduleId;
    this.sendPartial = outgoingMailBuilder.sendPartial;
    this.systemNotification = outgoingMailBuilder.systemNotification;
    this.instanceId = outgoingMailBuilder.instanceId;
    this.inlineAttachments = outgoingMailBuilder.inlineAttachments;
    this.attachmentDataSourceType = outgoingMailBuilder.attachmentDataSourceType;
    this.hasBase64Inline = outgoingMailBuilder.hasBase64Inline;
    this.reportTitles = outgoingMailBuilder.reportTitles;
    this.generatedReports = outgoingMailBuilder.generatedReports;
    // When false, the notification fields keep their defaults: null for objects and false for the
    // booleans.
    if(buildNotificationProperties) {
      appendNotificationProperties(outgoingMailBuilder);
    }
  }
  /**
   * Overwrites every notification field from the given builder, nulls included, so calling it
   * again replaces earlier values instead of merging them.
   */
  public void appendNotificationProperties(OutgoingMailBuilder builder){
    this.recipientId = builder.recipientId;
    this.senderId = builder.senderId;
    this.notificationType = builder.notificationType;
    this.messageId = builder.messageId;
    this.isPublic = builder.isPublic;
    this.createdTime = builder.createdTime;
    this.notificationJson = builder.notificationJson;
    this.notificationAttachmentAPIUrl = builder.notificationAttachmentAPIUrl;
    this.notificationEntity = builder.notificationEntity;
    this.notificationAttachmentFieldName = builder.notificationAttachmentFieldName;
    this.hasNotificationInlineImage = builder.hasNotificationInlineImage;
    this.notificationInlineImageMap = builder.notificationInlineImageMap;
  }
  
  public String[] getFileAttachmentPaths() {
    return this.fileAttachmentPaths;
  }
}

/*
 * Gathers the string keys, module names, API names and integer codes that mail fetching and mail
 * sending share, plus two enums describing message attributes. MailProperty names each attribute a
 * parsed mail can carry. PropertyType splits those attributes into a basic group and an other
 * group, and contains tests membership in either. Nothing here holds state beyond the constants
 * and the lists each PropertyType builds once when the enum loads.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants {
  public static final String MAILFETCHINGSCHEDULE = "MailFetchingSchedule";
  public static final String MAILFETCHINGTEMPLATE = "MailFetchingTemplate";
  public static final String MAILFETCHINGMODULE = "MAIL_FETCHING";

  public static final String MAILSETTINGS = "Email Settings";
  public static final String REQUESTMODULE = "Request";
  public static final String CHANGEMODULE = "Change";
  public static final String RELEASEMODULE = "Release";
  public static final String APPROVALMODULE = "Approval";
  public static final String PURCHASEORDERMODULE = "PurchaseOrder";
  public static final String PURCHASEREQUESTMODULE = "PurchaseRequest";

  public static final String GRAPHENDPOINT = "GRAPHENDPOINT";
  public static final String GRAPHPROXYID = "GRAPHPROXYID";
  public static final String GRAPHOAUTHCREDID = "GRAPHOAUTHCREDID";
  public static final String ISINCOMING = "ISINCOMING";
  public static final String ISDEBUGENABLED = "ISDEBUGENABLED";
  public static final String GRAPHPROXY = "GRAPHPROXY";
  public static final String GRAPHEMAILID = "GRAPHEMAILID";

  public static String[] approval_notifications = {"REQ_APPROVAL", "POPendingApprovalNotification", "PRPendingApprovalNotification"};

  public static final String APPROVER_REPLY = "approver_reply";
  public static final String PROCESS_MSG_CONTENT_ATTACHMENT = "processboth";
  public static final String PROCESS_MSG_CONTENT = "processcontentalone";
  public static final String PROCESS_MSG_ATTACHMENT = "processattachmentalone";
  public static final String ATTACHMENTSIZE = "ATTACHMENTSIZE";
  public static final String AVSCAN = "AVSCAN";

  public static final String ERROR_FOLDER_ENABLED = "ERRORFOLDERENABLED";
  public static final String ERROR_FOLDER_NAME = "ERRORFOLDERNAME";
  public static final String ERROR_FOLDER_IDENTIFIER = "ERRORFOLDERIDENTIFIER";
  public static final String ERROR_MAILS_THRESHOLD = "ERRORMAILSTHRESHOLD";
  public static final String ERROR_MAIL_NOTIFICATION_ENABLED = "ERRORMAILNOTIFICATIONENABLED";
  public static final String ERROR_MAIL_PASSWORD = "ERRORMAILPASSWORD";

  /**
   * These limits are compile-time int constants, so code that uses them has the values inlined
   * when it is compiled and must be rebuilt when they change.
   */
  public static final int ERRORMAIL_SKIP_THRESHOLD = 2;
  public static final int ERRORMAIL_SKIPMAP_THRESHOLD = 10;
  public static final int DELETION_ERROR_THRESHOLD = 20;

  public static final String FETCHING_MAILBOX_CONNECTIVITY = "FETCHING_MAILBOX_CONNECTIVITY";
  public static final String CONSECUTIVE_RETRY_THRESHOLD = "CONSECUTIVE_RETRY_THRESHOLD";
  public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
  public static final String MAILFETCHING_CONNECTIVITY_ISSUE = "mailfetching-connectivity-issue";
  public static final String MAILSENDING_MODULE = "MAIL_SENDING";
  public static final String MAILFETCHING_STOPPED = "mailfetching-stopped";
  public static final String MAIL_WITH_O365_EWS_CONFIGURED = "mail-ews-o365-error";

  public static final String ERROR_WHILE_UPLOADING = "ERROR_WHILE_UPLOADING";

  public final static String INCOMING_JAVAMAIL_API = "incoming_javamail";
  public static final String INCOMING_EWSMAIL_API = "incoming_ewsmail";
  public static final String COMMON_MAIL_PROPERTY_API = "common_mail_property";
  public static final String OUTGOING_JAVAMAIL_API = "outgoing_javamail";
  public static final String OUTGOING_EWSMAIL_API = "outgoing_ewsmail";

  public static final String SPAM_FILTER_API = "spam_filter";
  public static final String EMAIL_PARSER_API = "email_parser";
  public static final String DELIMITER_API = "delimiter";
  public static final String MAIL_SCHEDULE_API = "mail_schedule";

  public static final String INCOMING_GRAPHMAIL_API = "incoming_graphmail";
  public static final String OUTGOING_GRAPHMAIL_API = "outgoing_graphmail";
  public static final String MAIL_FLOW = "mailflow";

  /**
   * The move-mail result codes run from 1 to 4, and the schedule stop reasons below reuse the same
   * 1 to 4 range, so an int must only be read against the group it came from.
   */
  public static final int MOVEMAILS_SUCCESS = 1;
  public static final int MOVEMAILS_FAILURE = 2;
  public static final int MOVEMAILS_FAILURE_SINCE_DISABLED = 3;
  public static final int MOVEMAILS_NO_MAILS_TO_MOVE = 4;

  public static final int MAILSCHEDULE_STOPPED_FROM_UI = 1;
  public static final int MAILSCHEDULE_STOPPED_BY_CONFIGURATION_CHANGES = 2;
  public static final int MAILSCHEDULE_STOPPED_BY_ERROR = 3;
  public static final int MAILSCHEDULE_STOPPED_SINCE_RETIRED_OR_EXPIRED_PORTAL = 4;

	public static final String ESM_MAIL_OPERATION = "esm_mail_operation";

  public static final String RECOVERABLE_QUOTA_NOTIFICATION = "RECOVERABLE_QUOTA_NOTIFICATION";
  public static final String MAILFETCHING_RECOVERABLE_OUT_OF_QUOTA = "mailfetching-recoverable-quota";

  /**
   * EWS and GRAPH are short lowercase names, separate from the longer incoming_ and outgoing_ API
   * names above.
   */
  public static final String EWS = "ews";

  public static final String GRAPH = "graph";

  /**
   * Lists 22 message attributes, and each one belongs to exactly one PropertyType group below: 14
   * basic and 8 other.
   */
  public enum MailProperty {
    FROM_ADDRESS,
    TO_ADDRESS,
    CC_ADDRESS,
    BCC_ADDRESS,
    SUBJECT,
    MESSAGE_ID,
    INREPLYTO_HEADER,
    REFERENCES_HEADER,
    REPLY_ADDRESS,
    RECEIVED_DATE,
    SENT_DATE,
    SENDER_NAME,
    ALL_HEADERS,
    XMAILER,
    XCOMMENTS,
    XCOMMENTS2,
    XPRIORITY,
    MAILSIZE,
    FLAGSTATUS,
    MAILCONTENT,
    ATTACHMENT,
    INLINE;
  }

  public enum PropertyType {
    /**
     * The basic group covers the addresses, subject, threading headers, dates, sender name, all
     * headers and mail size.
     */
    BASIC_PROPERTIES(new MailProperty[]{MailProperty.FROM_ADDRESS, MailProperty.TO_ADDRESS, MailProperty.CC_ADDRESS, MailProperty.BCC_ADDRESS,
      MailProperty.SUBJECT, MailProperty.MESSAGE_ID, MailProperty.INREPLYTO_HEADER, MailProperty.REFERENCES_HEADER,
      MailProperty.REPLY_ADDRESS, MailProperty.RECEIVED_DATE, MailProperty.SENT_DATE, MailProperty.SENDER_NAME,
      MailProperty.ALL_HEADERS, MailProperty.MAILSIZE}),
    /**
     * The other group covers the X- headers, flag status, body content, attachments and inline
     * parts. MAILSIZE sits in the basic group even though MailProperty lists it among these.
     */
    OTHER_PROPERTIES(new MailProperty[]{MailProperty.XMAILER, MailProperty.XCOMMENTS,
      MailProperty.XCOMMENTS2, MailProperty.XPRIORITY, MailProperty.FLAGSTATUS,
      MailProperty.MAILCONTENT, MailProperty.ATTACHMENT, MailProperty.INLINE});

    /**
     * Runs after the field initializer for mailPropertyArrayList, which Java executes before the
     * constructor body even though the field is declared further down, so the list already exists
     * when addAll fills it.
     */
    private PropertyType(MailProperty[] mailPropertyArray) {
      mailPropertyArrayList.addAll(Arrays.asList(mailPropertyArray));
    }

    /**
     * Membership is a linear scan of the list, which stays short at 14 or 8 entries; for example,
     * BASIC_PROPERTIES.contains(MailProperty.XMAILER) returns false.
     */
    public boolean contains(MailProperty name) {
      return this.mailPropertyArrayList.contains(name);
    }

    public ArrayList<MailProperty> mailPropertyArrayList = new ArrayList<MailProperty>();
  }
}

/*
 * Carries one notification kind's settings from its constructor (enabled flag, subject and content
 * with $variables, send mode, recipient property, duplicate policy) as read-only values. For a
 * given sending, the recipient user and the Message-ID are set afterwards.
 */
package com.calvodex.servicedesk.notification.form;

/**
 * A kind of notification as it is set up (NotificationTemplate): whether it is on, its subject and
 * content with $variables, how it is sent (E-Mail or SMS), who gets it (Mentions: the mentioned
 * users, else the owner of the comment replied to), and whether a repeated address gets it again;
 * with the recipient and the Message-ID of one sending.
 */
public class NotificationContentForm
{
	/**
	 * These six fields are fixed by the constructor; only the recipient and the Message-ID change
	 * later.
	 */
	private boolean isenabled;
	private String subject;
	private String content;
	/**
	 * Holds "E-Mail" or "SMS".
	 */
	private String notifyMode;
	/**
	 * Holds "Mentions" or another recipient choice, as described above.
	 */
	private String formEmailProperty;
	private boolean isDuplicateAddressAllowed;
	/**
	 * It is set per sending, so one form reused for several recipients holds only the last one
	 * set.
	 */
	private Long recipientUserID;
	private String notificationMessageID;

	public NotificationContentForm(boolean isenabled, String subject, String content, String notifyMode, String formEmailProperty, boolean isDuplicateAddressAllowed)
	{
		this.isenabled = isenabled;
		this.subject = subject;
		this.content = content;
		this.notifyMode = notifyMode;
		this.formEmailProperty = formEmailProperty;
		this.isDuplicateAddressAllowed = isDuplicateAddressAllowed;
	}

	public boolean getIsenabled()
	{
		return isenabled;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getContent()
	{
		return content;
	}

	public String getNotifyMode()
	{
		return notifyMode;
	}

	public String getFormEmailProperty()
	{
		return formEmailProperty;
	}

	public boolean getIsDuplicateAddressAllowed()
	{
		return isDuplicateAddressAllowed;
	}

	public void setRecipientUserID(Long recipientUserID)
	{
		this.recipientUserID = recipientUserID;
	}

	public void setNotificationMessageID(String notificationMessageID)
	{
		this.notificationMessageID = notificationMessageID;
	}
}

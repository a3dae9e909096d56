/*
 * Maps stored auth type ids to constants and back, with BASIC as the answer for any id other than
 * OAUTH's.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server is signed in to; the ids are the AUTHTYPEID values of the mail server tables.
 */
public enum MailAuthType
{
	BASIC(1L), OAUTH(2L);

	private final Long id;

	MailAuthType(Long id)
	{
		this.id = id;
	}

	public Long getId()
	{
		return id;
	}

	/** The type of the id; null or an unknown id gives BASIC. */
	public static MailAuthType fromId(Long id)
	{
		return OAUTH.id.equals(id) ? OAUTH : BASIC;
	}
}

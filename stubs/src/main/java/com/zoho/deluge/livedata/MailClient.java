// Stand-in for the outside scripting engine, which no registry serves: the mail of a sendmail statement.
package com.zoho.deluge.livedata;

import java.util.List;

public class MailClient
{
	private final String fromAddr;
	private final List<String> toAddr;
	private final List<String> ccAddr;
	private final String subject;
	private final String message;

	public MailClient(String fromAddr, List<String> toAddr, List<String> ccAddr, String subject, String message)
	{
		this.fromAddr = fromAddr;
		this.toAddr = toAddr;
		this.ccAddr = ccAddr;
		this.subject = subject;
		this.message = message;
	}

	public String getFromAddr()
	{
		return fromAddr;
	}

	public List<String> getToAddr()
	{
		return toAddr;
	}

	public List<String> getCCAddr()
	{
		return ccAddr;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getMessage()
	{
		return message;
	}
}

// Stand-in for the outside scripting engine, which no registry serves: the host's side of a run, which the host extends: the
// sending of a sendmail statement's mail, and date values in the user's format and zone.
package com.zoho.deluge.livedata;

import java.util.TimeZone;

public class ExternalInterfaceImpl
{
	public ExternalInterfaceImpl(SystemProperties systemProperties)
	{
	}

	/** A date or time value as it is, where the host does not convert it. */
	public Object convertDateTimeValue(String dateFormat, String timeZone, Object value)
	{
		return value;
	}

	/** Refused, where the host sends no mail. */
	public void executeMailTask(MailClient mailClient) throws Exception
	{
		throw new UnsupportedOperationException("sendmail is not available");
	}

	/** The server's time zone. */
	public String getTimeZone()
	{
		return TimeZone.getDefault().getID();
	}
}

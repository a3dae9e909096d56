/*
 * Writes the proxy settings to the log at INFO, read from ProxySettingsUtil at each call.
 */
package com.calvodex.servicedesk.event.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

/**
 * Notices of changes to the server's settings.
 */
public class EventNotificationUtil
{
	private static final Logger LOGGER = Logger.getLogger(EventNotificationUtil.class.getName());
	private static final EventNotificationUtil EVENT_NOTIFICATION_UTIL = new EventNotificationUtil();

	public static EventNotificationUtil getInstance()
	{
		return EVENT_NOTIFICATION_UTIL;
	}

	/** Announces the proxy that outbound connections take from now on, or that they go direct. */
	public void setProxyMsg() throws Exception
	{
		ProxySettingsForm proxy = ProxySettingsUtil.getInstance().getProxyDetails();
		// A null proxy id means no proxy. Host and port are passed either way, but only the second
		// message uses them, as {0} and {1}.
		LOGGER.log(Level.INFO, proxy.getProxyId() == null ? "Outbound connections go direct: no proxy is set" : "Outbound connections go through the proxy {0}:{1}", new Object[] {proxy.getProxyHost(), proxy.getProxyPort()});
	}
}

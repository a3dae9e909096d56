/*
 * Holds the proxy host, port, user and password as strings, together with the id of their stored
 * row. isEmpty tells callers whether a proxy is configured at all.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The HTTP proxy of the server (NetworkProxyDetails). The setters take the request's values as
 * SDFormUtil hands them on.
 */
public class ProxySettingsForm extends ActionForm
{
	private Long proxyId;
	private String proxyHost;
	private String proxyPort;
	private String proxyUserName;
	private String proxyPassword;

	public Long getProxyId()
	{
		return proxyId;
	}

	public void setProxyId(Long proxyId)
	{
		this.proxyId = proxyId;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(Object proxyHost)
	{
		// The cast makes a value that is not a String fail with ClassCastException, while null
		// stays null; the other Object setters work the same way.
		this.proxyHost = (String) proxyHost;
	}

	public String getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(Object proxyPort)
	{
		this.proxyPort = (String) proxyPort;
	}

	public String getProxyUserName()
	{
		return proxyUserName;
	}

	public void setProxyUserName(Object proxyUserName)
	{
		this.proxyUserName = (String) proxyUserName;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}

	public void setProxyPassword(Object proxyPassword)
	{
		this.proxyPassword = (String) proxyPassword;
	}

	/** No proxy: no host. */
	public boolean isEmpty()
	{
		// A host of only spaces counts as none; the port and user play no part.
		return proxyHost == null || proxyHost.trim().isEmpty();
	}
}

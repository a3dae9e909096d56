package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

/**
 * The result of a download: 11 written, 12 refused or failed, 13 the link is down but the internet
 * is reachable, 3 nothing is reachable and no proxy is set, 4 the proxy failed; 0 where none applies.
 */
public class DownloadStatus
{
	private int status;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}

/*
 * Reads from the service desk what the analytics integration needs: the current thread's helpdesk,
 * the server's network proxy under the key names the upload tool's proxy file uses, and an OAuth
 * client's credentials. One shared instance is returned by getZRMEFrameWorkIMPL.
 */
package com.calvodex.zrmeinteg.framework;

import java.util.HashMap;

import org.json.JSONObject;

import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

/**
 * What the analytics integration takes from the service desk: the portal, the network proxy and the OAuth credentials.
 */
public class ZRMEFrameWorkHandler
{
	private static final ZRMEFrameWorkHandler ZRME_FRAMEWORK_HANDLER = new ZRMEFrameWorkHandler();

	public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL()
	{
		return ZRME_FRAMEWORK_HANDLER;
	}

	public Long getCurrentHelpdeskID()
	{
		// The helpdesk bound to the calling thread by MDHThreadLocal, so the answer depends on
		// which thread asks.
		return MDHThreadLocal.getHelpdesk();
	}

	/** The network proxy as HOST, PORT, USERNAME and PASSWORD; null where none is set. */
	public HashMap getProxyDetails()
	{
		HashMap<String, String> proxy = HttpClientUtil.fetchProxyDetails();
		if (proxy == null)
		{
			return null;
		}
		// Renames proxyHost, proxyPort, proxyUsername and proxyPassword to HOST, PORT, USERNAME
		// and PASSWORD, the names ConfigurationInterface.updateProxyInUploadTool expects; missing
		// values stay null.
		HashMap<String, String> details = new HashMap<>();
		details.put("HOST", proxy.get("proxyHost"));
		details.put("PORT", proxy.get("proxyPort"));
		details.put("USERNAME", proxy.get("proxyUsername"));
		details.put("PASSWORD", proxy.get("proxyPassword"));
		return details;
	}

	/**
	 * The OAuth credential's clientid and clientsecret, and with withRefreshToken its stored refreshtoken (a credential that
	 * has no tokens yet gives a NullPointerException).
	 */
	public JSONObject getZROauthCredentials(String credentialId, boolean withRefreshToken) throws Exception
	{
		JSONObject credentials = OauthUtil.getInstance().getOauthClientJson(credentialId);
		if (withRefreshToken)
		{
			// The id is parsed as a Long, so an id that is not numeric throws
			// NumberFormatException; only the first token row is read.
			Row tokens = OauthUtil.getInstance().getFirstOauthTokenRow(Long.valueOf(credentialId));
			credentials.put("refreshtoken", tokens.getString("REFRESHTOKEN"));
		}
		return credentials;
	}
}

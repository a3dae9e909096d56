package com.calvodex.servicedesk.setup.util;

import java.util.HashMap;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Outbound HTTP of the server: the network proxy it goes through.
 */
public class HttpClientUtil
{
	/** The network proxy (NetworkProxyDetails): proxyHost, proxyPort, proxyUsername, proxyPassword; null where none is set. */
	public static HashMap<String, String> fetchProxyDetails() throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("NetworkProxyDetails", null).getRow("NetworkProxyDetails");
		if (row == null)
		{
			return null;
		}
		HashMap<String, String> proxy = new HashMap<>();
		proxy.put("proxyHost", row.getString("HOST"));
		proxy.put("proxyPort", row.getString("PORT"));
		proxy.put("proxyUsername", row.getString("USERNAME") == null ? "" : row.getString("USERNAME"));
		proxy.put("proxyPassword", row.getString("PASSWORD") == null ? "" : Encoder.convertFromBase(row.getString("PASSWORD")));
		return proxy;
	}
}

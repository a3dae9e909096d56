/*
 * Reads the stored network proxy and builds Apache HttpClient instances around it.
 * fetchProxyDetails yields the map whose keys getHttpClient reads, and checkConnectivity uses such
 * a client for a single GET. A null map means a direct connection throughout.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Outbound HTTP of the server: the network proxy it goes through.
 */
public class HttpClientUtil
{
	private static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());
	/**
	 * Applied to connecting, to leasing a pooled connection and to waiting for data, so a silent
	 * host fails after 15 seconds at any of these stages.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * The network proxy (NetworkProxyDetails): proxyHost, proxyPort, proxyUsername, proxyPassword;
	 * null where none is set or it cannot be read.
	 */
	public static HashMap<String, String> fetchProxyDetails()
	{
		try
		{
			// Only the row that getRow returns is used, and a null row means no proxy is stored.
			Row row = DataAccessUtil.getInstance().get("NetworkProxyDetails", null).getRow("NetworkProxyDetails");
			if (row == null)
			{
				return null;
			}
			HashMap<String, String> proxy = new HashMap<>();
			proxy.put("proxyHost", row.getString("HOST"));
			proxy.put("proxyPort", row.getString("PORT"));
			// A missing user or password becomes an empty string, so getHttpClient sees no user
			// and adds no credentials.
			proxy.put("proxyUsername", row.getString("USERNAME") == null ? "" : row.getString("USERNAME"));
			proxy.put("proxyPassword", row.getString("PASSWORD") == null ? "" : Encoder.convertFromBase(row.getString("PASSWORD")));
			return proxy;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Could not read the proxy details", e);
			// A read failure is treated the same as no proxy, so callers connect directly.
			return null;
		}
	}

	/**
	 * A client that goes through the proxy (as fetchProxyDetails gives it, with its user where one
	 * is set), or direct where proxyDetails is null.
	 */
	public static HttpClient getHttpClient(HashMap<String, String> proxyDetails)
	{
		RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setConnectionRequestTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(timeouts);
		if (proxyDetails != null)
		{
			// The port must be a decimal string; null or any other text throws
			// NumberFormatException out of this method.
			HttpHost proxy = new HttpHost(proxyDetails.get("proxyHost"), Integer.parseInt(proxyDetails.get("proxyPort")));
			builder.setProxy(proxy);
			String userName = proxyDetails.get("proxyUsername");
			if (userName != null && !userName.isEmpty())
			{
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// The credentials are scoped to the proxy's host and port.
				credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(userName, proxyDetails.get("proxyPassword")));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		return builder.build();
	}

	/**
	 * Whether the URL answers (directly, or through the proxy where one is given) with a status
	 * below 500; a proxy that cannot reach it answers 502 or 504.
	 */
	public static Boolean checkConnectivity(String url, HashMap<String, String> proxyDetails)
	{
		// The cast holds because HttpClientBuilder.build returns a CloseableHttpClient;
		// try-with-resources closes the client on every path.
		try (CloseableHttpClient client = (CloseableHttpClient) getHttpClient(proxyDetails))
		{
			HttpResponse response = client.execute(new HttpGet(url));
			// The body is read to its end so that the connection is released.
			EntityUtils.consumeQuietly(response.getEntity());
			// For example, 200 or 404 give true, and 502 from a proxy gives false.
			return response.getStatusLine().getStatusCode() < 500;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "{0} cannot be reached: {1}", new Object[] {url, e.getMessage()});
			// Any failure, including a bad proxy port or an unreachable host, gives false instead
			// of an exception.
			return false;
		}
	}
}

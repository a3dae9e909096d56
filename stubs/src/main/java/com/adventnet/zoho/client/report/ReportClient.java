// Stand-in for the client library of the external analytics server (a vendor download, not on any registry): plain
// HTTP(S) calls to the configured report server, signed with an auth token, or with an access token that the OAuth
// credentials obtain from the IAM server's token endpoint; through the proxy and with the TLS socket factory where set.
package com.adventnet.zoho.client.report;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ReportClient
{
	private String authToken;
	private String clientId;
	private String clientSecret;
	private String refreshToken;
	private String scope;
	private String reportServerURL;
	private String iamServerURL;
	private HttpHost proxy;
	private UsernamePasswordCredentials proxyCredentials;
	private LayeredConnectionSocketFactory sslSocketFactory;

	public ReportClient(String authToken)
	{
		this.authToken = authToken;
	}

	public ReportClient(String clientId, String clientSecret, String refreshToken)
	{
		this(clientId, clientSecret, refreshToken, null);
	}

	/** Without a refresh token the access token is asked for the scope with the client's own credentials. */
	public ReportClient(String clientId, String clientSecret, String refreshToken, String scope)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
		this.scope = scope;
	}

	/** The proxy of the calls to the report and IAM servers ("BOTH"). */
	public void setProxy(String host, int port, String userName, String password, String proxyFor)
	{
		proxy = new HttpHost(host, port);
		proxyCredentials = userName == null || userName.isEmpty() ? null : new UsernamePasswordCredentials(userName, password);
	}

	public void setSslSocketFactory(LayeredConnectionSocketFactory sslSocketFactory)
	{
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setReportServerURL(String reportServerURL)
	{
		this.reportServerURL = reportServerURL.replaceAll("/+$", "");
	}

	public void setIamServerURL(String iamServerURL)
	{
		this.iamServerURL = iamServerURL == null ? null : iamServerURL.replaceAll("/+$", "");
	}

	/** Imports CSV (a header line, then rows) into the workspace's table; importType TRUNCATEADD replaces the rows, APPEND adds. The rows imported. */
	public int importData(String workspace, String table, String importType, String csv) throws Exception
	{
		HttpPost post = new HttpPost(reportServerURL + "/api/import?" + tableQuery(workspace, table) + "&type=" + importType);
		post.setEntity(new StringEntity(csv, ContentType.create("text/csv", StandardCharsets.UTF_8)));
		return call(post, true).getInt("importedRows");
	}

	public int getRowCount(String workspace, String table) throws Exception
	{
		return call(new HttpGet(reportServerURL + "/api/rows?" + tableQuery(workspace, table)), true).getInt("rows");
	}

	private static String tableQuery(String workspace, String table)
	{
		return "workspace=" + URLEncoder.encode(workspace, StandardCharsets.UTF_8) + "&table=" + URLEncoder.encode(table, StandardCharsets.UTF_8);
	}

	private String getToken() throws Exception
	{
		if (authToken != null)
		{
			return authToken;
		}
		HttpPost post = new HttpPost(iamServerURL + "/oauth/v2/token");
		String grant = refreshToken != null ? "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8)
				: "grant_type=client_credentials&scope=" + URLEncoder.encode(String.valueOf(scope), StandardCharsets.UTF_8);
		post.setEntity(new StringEntity(grant + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8),
				ContentType.APPLICATION_FORM_URLENCODED));
		return call(post, false).getString("access_token");
	}

	private JSONObject call(HttpRequestBase request, boolean signed) throws Exception
	{
		if (signed)
		{
			request.setHeader("Authorization", "Bearer " + getToken());
		}
		HttpClientBuilder builder = HttpClientBuilder.create().setProxy(proxy);
		if (proxyCredentials != null)
		{
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(new AuthScope(proxy), proxyCredentials);
			builder.setDefaultCredentialsProvider(credentials);
		}
		if (sslSocketFactory != null)
		{
			builder.setSSLSocketFactory(sslSocketFactory);
		}
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(request))
		{
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != 200)
			{
				throw new Exception(request.getURI() + " answered " + response.getStatusLine() + ": " + body);
			}
			return new JSONObject(body);
		}
	}
}

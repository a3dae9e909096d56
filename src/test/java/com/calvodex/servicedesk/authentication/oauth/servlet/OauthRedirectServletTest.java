/*
 * Runs the OAuth code flow against the test's own OAuth server: the servlet redirects to the
 * provider, the provider redirects back with a code, and the servlet answers with JSON. The test
 * checks that tokens are stored, forces them to expire so a refresh replaces them, then has the
 * provider report another user principal and expects error 418 and the stored token removed.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

import standin.oauth.OAuthServer;

class OauthRedirectServletTest
{
	/** The code flow as a browser follows it: the program's redirect to the provider, the provider's back to the program. */
	private static JSONObject authorize(HttpClient client) throws Exception
	{
		// The Location header of the servlet's own response is the provider's authorize URL with
		// its query.
		String provider = TestServer.get(client, "/AppOauthRedirect?credId=9801&isIncoming=true").headers().firstValue("Location").orElseThrow();
		// A new HttpClient does not follow redirects by default, so the provider's redirect back
		// to the program can be read from its Location header; the body is discarded.
		String back = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(provider)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
		// Only the raw query of the return URL (code and state) is sent back through the signed-in
		// client, so the servlet handles it within that session.
		return new JSONObject(TestServer.get(client, "/AppOauthRedirect?" + URI.create(back).getRawQuery()).body());
	}

	@Test
	void codeGivesStoredTokensThatRefreshAndAnotherMailboxsTokenIsDropped() throws Exception
	{
		TestServer.start();
		// No OAuth mail server is configured: no tokens.
		assertFalse(OauthMailUtil.getInstance().tokensExist(false, "javamail"));
		// Port 0 lets the system pick a free port; the second argument is the user principal the
		// provider reports.
		OAuthServer provider = OAuthServer.start(0, "servicedesk@localhost");
		try
		{
			// Credential 9801 is the credId the authorize flow asks for; its authorize and token
			// URLs point at the provider just started.
			TestRows.put("OauthCredential", "CREDENTIALID", 9801L, "CLIENTID", "mail-client", "CLIENTSECRET", "mail-secret", "AUTHURL", provider.getAuthorizeUrl() + "?domain_hint=microsoft", "TOKENURL", provider.getTokenUrl(), "SCOPE", "IMAP.AccessAsUser.All,offline_access");
			HttpClient client = TestServer.client();
			TestServer.signIn(client, "administrator", "admin");
			assertEquals("success", authorize(client).getString("status"));
			String accessToken = OauthUtil.getInstance().getFirstOauthTokenRow(9801L).getString("ACCESSTOKEN");

			// Setting EXPIRYTIME one second in the past makes the stored token expired, so
			// getAccessTokenValue must refresh it instead of returning it.
			UpdateQuery expire = new UpdateQueryImpl("OauthToken");
			expire.setUpdateColumn("EXPIRYTIME", System.currentTimeMillis() - 1000);
			expire.setCriteria(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), 9801L, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().update(expire);
			String refreshed = OauthMailUtil.getInstance().getAccessTokenValue(9801L, true, "javamail");
			assertNotEquals(accessToken, refreshed);
			// The refreshed token is written back to the stored row.
			assertEquals(refreshed, OauthUtil.getInstance().getFirstOauthTokenRow(9801L).getString("ACCESSTOKEN"));

			// From now on the provider reports a principal other than the mailbox it was started
			// with.
			provider.setUpn("someone@elsewhere");
			// A flow that returns another mailbox's token answers with error 418 and leaves no
			// token row for 9801.
			assertEquals(418, authorize(client).getInt("error_code"));
			assertNull(OauthUtil.getInstance().getFirstOauthTokenRow(9801L));
		}
		finally
		{
			// Stopped in finally so its port is freed even when an assertion fails.
			provider.stop();
		}
	}
}

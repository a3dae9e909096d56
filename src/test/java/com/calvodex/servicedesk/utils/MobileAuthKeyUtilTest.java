/*
 * Issues a mobile auth key for user 1 and reads the mobile app settings with it over the HTTP API.
 * It then moves the key's last access back past the idle limit and checks that the key is refused.
 * mobileCall sends the headers that mark a call as coming from the mobile client, so every request
 * in the test goes through the same key check. The OauthCredential and MOBILEAPPCONFIG rows seeded
 * first supply the pre-auth client that the settings expose.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class MobileAuthKeyUtilTest
{
	private static HttpResponse<String> mobileCall(String path, String key) throws Exception
	{
		// roleCode carries the hashCode of user 1's role list as a decimal string, alongside the
		// key and the mobile API client name.
		return TestServer.v3(TestServer.client(), "GET", path, null, "authtoken", key, "APICLIENT", "sdp_mobile", "roleCode", String.valueOf(AuthUtil.getCredential(1L).getRoles().hashCode()));
	}

	@Test
	void settingsHideSecretsAndAnIdleKeyExpires() throws Exception
	{
		TestServer.start();
		TestRows.put("OauthCredential", "CREDENTIALID", 9601L, "CLIENTID", "mobile-client", "CLIENTSECRET", "client-secret", "SCOPE", "openid");
		TestRows.put("MOBILEAPPCONFIG", "ID", 9601L, "CATEGORY", "SECURITY_SETTINGS", "PARAMETER", "PRE_AUTH_CRED_ID", "PARAMVALUE", "9601");

		String key = MobileAuthKeyUtil.addOrUpdateMobileAppKey(1L, "device-2").getFirstRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
		JSONObject settings = new JSONObject(mobileCall("mobile_app_config", key).body()).getJSONObject("mobile_app_config");
		assertEquals("mobile-client", settings.getString("pre_auth_client_id"));
		assertEquals(30, settings.getInt("session_timeout_in_mins"));
		// Only the client id may leave the server; the secret, the scope and the credential id
		// must all be absent from the response.
		assertFalse(settings.has("pre_auth_client_secret") || settings.has("pre_auth_scope") || settings.has("pre_auth_cred_id"));

		UpdateQuery idle = new UpdateQueryImpl("MobileAuthKey");
		// 31 * 60 * 1000 = 1,860,000 ms, one minute more than the 30-minute session timeout
		// asserted above.
		idle.setUpdateColumn("LAST_ACCESSED_TIME", System.currentTimeMillis() - 31 * 60 * 1000L);
		idle.setCriteria(new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), key, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(idle);
		HttpResponse<String> expired = mobileCall("topics", key);
		assertEquals(401, expired.statusCode());
		assertEquals("The session expired due to inactivity. Sign in again.", new JSONObject(expired.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		// A second call with the same key is still refused, so the key does not come back into use
		// after the first 401.
		assertEquals(401, mobileCall("topics", key).statusCode());
	}
}

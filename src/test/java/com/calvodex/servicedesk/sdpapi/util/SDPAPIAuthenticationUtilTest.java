package com.calvodex.servicedesk.sdpapi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.test.TestServer;
import com.zoho.framework.utils.crypto.CryptoUtil;

class SDPAPIAuthenticationUtilTest
{
	private static String message(HttpResponse<String> response)
	{
		return new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void callsAuthenticatedByKeySessionOrMobileToken() throws Exception
	{
		TestServer.start();
		HttpClient client = TestServer.client();
		assertEquals(200, TestServer.v3(client, "GET", "association_types", null, "TECHNICIAN_KEY", "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D").statusCode());
		HttpResponse<String> wrong = TestServer.v3(client, "GET", "association_types", null, "authtoken", "not-a-key");
		assertEquals(401, wrong.statusCode());
		assertEquals("The technician key or authtoken in the request is invalid.", message(wrong));

		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationKeyDefinition", "NAME"), "expired test key", QueryConstants.EQUAL));
		DataObject key = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("IntegrationKeyDefinition");
		row.set("NAME", "expired test key");
		row.set("INTEGRATIONKEY", CryptoUtil.encrypt("expired-key"));
		row.set("VALIDITY", System.currentTimeMillis() - 1000);
		row.set("TECHNICIANID", 1L);
		row.set("HELPDESKID", 1L);
		key.addRow(row);
		ResourcesUtil.getInstance().add(key);
		HttpResponse<String> expired = TestServer.v3(client, "GET", "association_types", null, "authtoken", "expired-key");
		assertEquals(401, expired.statusCode());
		assertEquals("The technician key in the request has expired.", message(expired));

		TestServer.signIn(client, "administrator", "admin");
		assertEquals(200, TestServer.v3(client, "GET", "association_types", null).statusCode());

		String token = MobileAuthKeyUtil.addOrUpdateMobileAppKey(1L, "device-1").getFirstRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
		HttpClient mobile = TestServer.client();
		String roleCode = String.valueOf(AuthUtil.getCredential(1L).getRoles().hashCode());
		assertEquals(200, TestServer.v3(mobile, "GET", "association_types", null, "authtoken", token, "APICLIENT", "sdp_mobile", "roleCode", roleCode).statusCode());
		assertEquals(403, TestServer.v3(mobile, "GET", "association_types", null, "authtoken", token, "APICLIENT", "sdp_mobile", "roleCode", "7").statusCode());
		assertEquals(403, TestServer.v3(mobile, "GET", "association_types", null, "authtoken", token, "APICLIENT", "sdp_mobile").statusCode());
		MobileAuthKeyUtil.removeMobileAuthKey(token, "device-1");
		assertEquals(401, TestServer.v3(mobile, "GET", "association_types", null, "authtoken", token, "APICLIENT", "sdp_mobile", "roleCode", roleCode).statusCode());
	}
}

package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

class ProxySettingsUtilTest
{
	private static final Criteria PROXY_ROWS = new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), null, QueryConstants.NOT_EQUAL);

	@BeforeEach
	void noProxy() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		ResourcesUtil.getInstance().delete(PROXY_ROWS);
	}

	@Test
	void proxyWithAnEncryptedPasswordIsSavedAuditedReadBackAndDeleted() throws Exception
	{
		ProxySettingsUtil util = ProxySettingsUtil.getInstance();
		assertThrows(Exception.class, () -> util.addUpdateProxyDetails(request("proxy.local", "3128", "secret")), "a password not encrypted with the server's key");
		assertFalse(util.isProxyConfigured());

		util.addUpdateProxyDetails(request("proxy.local", "3128", encrypt("s3cret")));

		Row row = ResourcesUtil.getInstance().get("NetworkProxyDetails", PROXY_ROWS).getRow("NetworkProxyDetails");
		assertEquals("proxy.local", row.get("HOST"));
		assertNotEquals("s3cret", row.get("PASSWORD"));
		assertEquals("s3cret", util.getProxyDetails().getProxyPassword());
		assertTrue(util.isProxyConfigured());
		Criteria audit = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYNAME"), "proxy_setting", QueryConstants.EQUAL);
		Row entry = ResourcesUtil.getInstance().get("AdminAuditHistory", audit.and(new Criteria(Column.getColumn("AdminAuditHistory", "CHANGES"), "%proxy.local%", QueryConstants.LIKE))).getRow("AdminAuditHistory");
		assertEquals("edit", entry.get("OPERATION"));

		util.deleteProxyDetails(request(null, null, null));
		assertFalse(util.isProxyConfigured());
		assertTrue(ResourcesUtil.getInstance().get("NetworkProxyDetails", PROXY_ROWS).isEmpty());
	}

	@Test
	void blankPortIsRefusedAndNothingIsSaved() throws Exception
	{
		SDRequestWrapper request = request("proxy.local", " ", "");
		ProxySettingsUtil.getInstance().addUpdateProxyDetails(request);
		JSONObject message = ((JSONArray) request.getAttribute("statusMessages")).getJSONObject(0);
		assertEquals("error", message.getString("type"));
		assertEquals("Proxy port cannot be empty.", message.getString("message"));
		assertTrue(ResourcesUtil.getInstance().get("NetworkProxyDetails", PROXY_ROWS).isEmpty());
	}

	private static SDRequestWrapper request(String host, String port, String password)
	{
		Map<String, Object> values = new HashMap<>();
		values.put("proxyHost", host);
		values.put("proxyPort", port);
		values.put("proxyUserName", "");
		values.put("proxyPassword", password);
		values.values().removeIf(value -> value == null);
		values.put("statusMessages", new JSONArray());
		return new SDRequestWrapper(values);
	}

	/** As a page does it, with the server's public key. */
	private static String encrypt(String text) throws Exception
	{
		byte[] key = Base64.getDecoder().decode(Files.readAllBytes(new File(SDDataManager.getInstance().getConfDir(), "rsa_public.key").toPath()));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}

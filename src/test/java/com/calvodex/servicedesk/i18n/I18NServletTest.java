package com.calvodex.servicedesk.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.test.TestServer;

/** The translation servlet refuses without a licence; behind its check, texts are changed, reset and replaced per portal, and the i18n JS files made. */
class I18NServletTest
{
	private static final Locale EN_US = new Locale("en", "US");

	@Test
	void translationsEditedBehindTheLicenceCheck() throws Exception
	{
		HttpClient browser = TestServer.client();
		TestServer.signIn(browser, "administrator", "admin");
		HttpResponse<String> refused = TestServer.post(browser, "/servlet/I18NServlet", "action=modify&key=sdp.header.reports&value=Charts&language=en_US");
		assertEquals(400, refused.statusCode());
		assertEquals(4510, new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

		// What the servlet does once the check passes, for portal 1.
		MDHThreadLocal.setHelpdeskId(1L);
		I18NResource.APP_RES.deleteCustomI18nFiles();
		I18NResource.PLAIN_JS.deleteCustomI18nFiles();
		for (File js : new File(I18NResource.PLAIN_JS.getPropsDir()).listFiles())
		{
			js.delete();
		}
		I18NResource.PLAIN_JS.createI18NJsFiles();
		String base = Files.readString(Path.of(I18NResource.PLAIN_JS.getPropsDir(), "i18n.js"));
		assertTrue(base.startsWith("var base_prop = {") && base.contains("\"sdp.header.reports\" : \"Reports\""), base);
		assertFalse(base.contains("sdp.api.access.denied"), "only the keys of jslist.properties");

		I18NUtil i18n = I18NUtil.getInstance();
		assertEquals("Rapports généraux", i18n.modifyI18nProp("sdp.header.reports", "Rapports généraux", "en_US", 1L));
		assertEquals(1, i18n.getMyModifCount("en_US", 1L));
		String customJs = Files.readString(Path.of(I18NResource.PLAIN_JS.getCustomPropsFilePath(EN_US, 1L)));
		assertTrue(customJs.startsWith("var custom_i18n_prop = {\"sdp.header.reports\" : \"Rapports g\\u00e9n\\u00e9raux\"}"), customJs);

		assertEquals(new JSONObject("{\"sdp.reports.globalview.allsites\":\"All locations\",\"sdp.asset.assignOwner.chooseSite\":\"Choose a location\","
				+ "\"sdp.admin.technician.addtechnician.nosite\":\"Not in any location\"}").toMap(), new JSONObject(i18n.replaceI18nProps("site", "location", null, "en_US", 1L)).toMap());
		assertEquals(4, i18n.getMyModifCount("en_US", 1L));
		assertEquals("Reports", i18n.resetI18nProp("sdp.header.reports", "en_US", 1L));
		assertEquals(3, i18n.getMyModifCount("en_US", 1L));
		assertEquals("All locations", i18n.getCustomProps(EN_US, 1L).getProperty("sdp.reports.globalview.allsites"));
		assertEquals(0, i18n.getMyModifCount("en_US", 2L));
		I18NResource.APP_RES.deleteCustomI18nFiles();
	}
}

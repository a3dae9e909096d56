/*
 * Checks that ReportClientWrapper builds one ReportClient per helpdesk id from the stored
 * analytics settings and proxy row. A local AnalyticsServer first issues a token over plain HTTP.
 * The settings then turn the proxy on, and a NetworkProxyDetails row points it at the local
 * server. The client is reused while the helpdesk id in MDHThreadLocal stays the same and replaced
 * when it changes. finally removes the proxy row, clears the helpdesk id and stops the server,
 * whatever the assertions did.
 */
package com.calvodex.zrmeinteg.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.test.TestRows;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import standin.analytics.AnalyticsServer;

class ReportClientWrapperTest
{
	/** The configured server has no address here: its calls arrive only through the proxy, the stand-in server. */
	@Test
	void clientOfThePortalIsBuiltOnceWithConfiguredServerAndProxy() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		AnalyticsServer server = AnalyticsServer.start(0, 1024);
		try
		{
			String token = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/authtoken"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("email=admin@desk.example")).build(),
					HttpResponse.BodyHandlers.ofString()).body()).getString("authtoken");
			// Names under .invalid never resolve, so only a proxied request can get anywhere.
			ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.APLUS_SERVER_URL, "http://analytics.invalid:8080");
			ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.USEPROXY, "true");
			ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.ATKEY, token);
			TestRows.put("NetworkProxyDetails", "ID", 9302L, "HOST", "127.0.0.1", "PORT", String.valueOf(server.getPort()), "USERNAME", "", "PASSWORD", "");
			ReportClientWrapper wrapper = ReportClientWrapper.getInstance();
			// Drops any client cached by an earlier test, so the next get builds one from the
			// settings just written.
			wrapper.resetReportClient();
			MDHThreadLocal.setHelpdeskId(1L);
			ReportClient client = wrapper.getReportClient();
			assertSame(client, wrapper.getReportClient());
			// The CSV holds a header line and two data rows, so 2 imported rows are expected.
			assertEquals(2, client.importData("Desk", "Requests", ZRMEHandlerConstant.TRUNCATEADD, "ID\n1\n2\n"));
			// A request line carrying the configured server's absolute URL is the form an HTTP
			// proxy receives, which shows the import went through the proxy.
			assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("POST http://analytics.invalid:8080/api/import?workspace=Desk")), server.getRequests().toString());
			MDHThreadLocal.setHelpdeskId(2L);
			assertNotSame(client, wrapper.getReportClient());
		}
		finally
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), 9302L, QueryConstants.EQUAL));
			MDHThreadLocal.setHelpdeskId(null);
			server.stop();
		}
	}
}

/*
 * Drives the quick setup servlet over HTTP as an administrator: each step calls WizardHandler with
 * an action and reads a JSON result sent as an attachment. @BeforeAll starts a local
 * AnalyticsServer and points aplus.plugin.url at it, so the download goes there and its recorded
 * requests can be checked. One test goes from setup inputs through download, install and data
 * sync, then checks that a technician is refused. The other plants an existing install folder so
 * the pre-check fails. @AfterAll kills the processes spawned during the tests before stopping the
 * host.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

import standin.analytics.AnalyticsServer;

/** The quick setup against the stand-in download host, which the setting aplus.plugin.url points at. */
class WizardHandlerTest
{
	private static AnalyticsServer host;

	@BeforeAll
	static void start() throws Exception
	{
		// Started on a free port, which the URL set next reads back with getPort.
		host = AnalyticsServer.start(0, 1024);
		System.setProperty("aplus.plugin.url", "http://127.0.0.1:" + host.getPort() + "/");
	}

	@AfterAll
	static void stop()
	{
		// descendants covers every process below this JVM, not only its direct children.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		host.stop();
	}

	private static JSONObject step(HttpClient client, String action) throws Exception
	{
		HttpResponse<String> response = TestServer.get(client, "/servlet/WizardHandler?action=" + action);
		// Every step must come back as the attachment result.json; an error page fails here before
		// any JSON is parsed.
		assertEquals("attachment; filename=result.json", response.headers().firstValue("Content-disposition").orElse(null));
		return new JSONObject(response.body());
	}

	@Test
	void adminStepsThroughSetupToInstalledAndSyncedServer() throws Exception
	{
		HttpClient admin = TestServer.client();
		TestServer.signIn(admin, "administrator", "admin");
		TestRows.put("WorkOrder", "WORKORDERID", 8101L, "TITLE", "Monitor flicker", "CREATEDTIME", 1765000000000L);
		assertEquals("success", step(admin, "doItMyself").getString("result"));
		// Each action string carries its own query parameters and doubles as the assertion
		// message, so a failing step names itself.
		for (String action : new String[] {"launchQSFromAdmin", "saveInstallType&type=same", "setLicenseChkValue&chkVal=true", "configureInputs&adminEmailAddress=admin@desk.example"})
		{
			assertEquals("success", step(admin, action).getString("result"), action);
		}
		JSONObject check = step(admin, "getServerInfo");
		assertEquals("success", check.getString("result"), check.getString("message"));
		assertEquals("4", check.getJSONObject("aplusJson").getString("LastLoadedScreen"));
		assertEquals(0, check.getJSONObject("aplusJson").getInt("errMsgCount"));

		assertEquals("success", step(admin, "downloadAplus").getString("result"));
		// The download runs on its own; the pause lets it begin before polling starts.
		Thread.sleep(500);
		Set<Integer> progress = new HashSet<>();
		JSONObject state = null;
		// At most 120 polls 250 ms apart, about 30 seconds plus request time, stopping once
		// isInstallComplete is true.
		for (int i = 0; i < 120 && (state == null || !state.optBoolean("isInstallComplete")); i++)
		{
			JSONObject poll = step(admin, "poll");
			assertEquals("success", poll.getString("result"));
			state = poll.getJSONObject("aplusJson");
			progress.add(state.optInt("downloadPercentage"));
			Thread.sleep(250);
		}
		// At least one poll must catch a value strictly between 0 and 100, showing progress was
		// reported mid-download.
		assertTrue(progress.stream().anyMatch(percent -> percent > 0 && percent < 100), progress.toString());
		assertTrue(state.getBoolean("isInstallComplete"), state.toString());
		// 3 << 20 is 3,145,728 bytes (3 MiB), the least size accepted for the downloaded
		// executable.
		assertTrue(new File(state.getString("executablePath")).length() >= 3 << 20);
		assertTrue(new File(new File(state.getString("executablePath")).getParentFile(), "AnalyticsPlus/lib/AnalyticsPlus.jar").isFile());
		// The email given at configureInputs must reach the host in the download request,
		// URL-encoded with @ as %40.
		assertTrue(host.getRequests().stream().anyMatch(r -> r.startsWith("POST /downloads") && r.contains("email=admin%40desk.example")), host.getRequests().toString());

		JSONObject sync = step(admin, "initDataSync");
		assertEquals("success", sync.getString("result"), sync.getString("message"));
		JSONObject synced = step(admin, "poll").getJSONObject("aplusJson");
		assertTrue(synced.getBoolean("isIntegrationEnabled"), synced.toString());

		HttpClient technician = TestServer.client();
		TestRows.putTechnician(28801L, "wizardtech");
		TestServer.signIn(technician, "wizardtech", "admin");
		// A technician calling the same servlet is redirected to the authorization error page
		// instead of getting JSON.
		HttpResponse<String> refused = TestServer.get(technician, "/servlet/WizardHandler?action=launchQSFromAdmin");
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}

	@Test
	void failedCheckIsListedAndKeepsTheDownloadBack() throws Exception
	{
		HttpClient admin = TestServer.client();
		TestServer.signIn(admin, "administrator", "admin");
		step(admin, "doItMyself");
		step(admin, "launchQSFromAdmin");
		step(admin, "configureInputs&adminEmailAddress=admin@desk.example");
		// An existing meaplus/AnalyticsPlus folder under the server home is what the pre-check
		// reports as an installation already present; the message lists problems numbered in HTML.
		new File(System.getProperty("server.home"), "meaplus/AnalyticsPlus").mkdirs();
		JSONObject check = step(admin, "getServerInfo");
		assertEquals("failure", check.getString("result"));
		assertTrue(check.getString("message").contains("<b>1. An installation is already in"), check.getString("message"));
		assertEquals(1, check.getJSONObject("aplusJson").getInt("errMsgCount"));
		step(admin, "poll");
		Thread.sleep(500);
		// After the failed check, polling must keep currentAction at precheck, so no download
		// begins.
		assertEquals("precheck", step(admin, "poll").getJSONObject("aplusJson").getString("currentAction"));
		step(admin, "doItMyself");
	}
}

/*
 * Runs the integration stage of the quick setup in three calls. initiate gets an auth token for
 * the stored admin e-mail and saves it in the integration configuration. invokeIntegration uploads
 * every WorkOrder row as CSV and records how many rows were imported. isIntegrationEnabled
 * compares that count with the server's row count. Flags and the user-facing message live in
 * AplusQSUtil attributes; initiate and invokeIntegration save them whether they succeed or fail.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

/**
 * The data sync that ends the quick setup: the installed analytics server gives the setup's admin e-mail an auth token, the
 * requests are imported into its workspace's Requests table, and the integration counts as enabled once the server holds
 * them all.
 */
public class SyncInitiator
{
	/**
	 * Shared by the import and the row count, so both address the same table.
	 */
	static final String REQUESTS_TABLE = "Requests";
	private static SyncInitiator syncInitiator = null;
	private final SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();

	public static synchronized SyncInitiator getInstance()
	{
		if (syncInitiator == null)
		{
			syncInitiator = new SyncInitiator();
		}
		return syncInitiator;
	}

	private void fail(String message, Exception e) throws Exception
	{
		ZRLogger.log(Level.SEVERE, message, e);
		// Unlike the installer's fail, nothing is saved here; the callers save afterwards.
		AplusQSUtil.getInstance().addAplusAttribute("APLUS_INTEG_MESSAGE", bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg);
	}

	/** Asks the server for the admin's auth token and configures the integration with it. */
	public void initiate(HttpServletRequest request) throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		aplusQSUtil.addAplusAttribute("currentAction", "integ");
		// Epoch milliseconds.
		aplusQSUtil.addAplusAttribute("syncInitiatedAt", System.currentTimeMillis());
		aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);
		try (CloseableHttpClient client = (CloseableHttpClient) HttpClientUtil.getHttpClient(null))
		{
			HttpPost post = new HttpPost(ZRConfigurator.getInstance().getServerURL() + "/api/authtoken");
			// The e-mail is URL-encoded as a form field, so characters such as + or @ reach the
			// server intact.
			post.setEntity(new StringEntity("email=" + java.net.URLEncoder.encode(aplusQSUtil.getString("aplusAdminEmail"), StandardCharsets.UTF_8), ContentType.APPLICATION_FORM_URLENCODED));
			HttpResponse response = client.execute(post);
			// The body is read before the status check so it can go into the failure message.
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != 200)
			{
				throw new Exception("[QSinteg] no auth token: " + body);
			}
			// The token is the body's "authtoken" field; a body without it throws JSONException
			// and ends in the failure branch.
			ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.ATKEY, new JSONObject(body).getString("authtoken"));
			ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.EMAILID, aplusQSUtil.getString("aplusAdminEmail"));
			// Reset so later report calls use the new token.
			ReportClientWrapper.getInstance().resetReportClient();
			aplusQSUtil.addAplusAttribute("isIntegInitiated", true);
		}
		catch (Exception e)
		{
			fail("[QSinteg] the integration could not be set up", e);
		}
		// Saved after success and failure alike, so the message always reaches the saved state.
		aplusQSUtil.saveToJsonFile();
	}

	/** Imports the requests (id, subject, created and completed time) into the server's workspace. */
	public void invokeIntegration(HttpServletRequest request) throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		try
		{
			StringBuilder csv = new StringBuilder("WORKORDERID,TITLE,CREATEDTIME,COMPLETEDTIME\n");
			// Fetches every WorkOrder row with no criteria, and the whole table is built in memory
			// as one CSV string.
			for (Iterator<Row> rows = DataAccessUtil.getInstance().get("WorkOrder", null).getRows("WorkOrder"); rows.hasNext();)
			{
				Row row = rows.next();
				String title = row.get("TITLE") == null ? "" : row.get("TITLE").toString();
				// Titles are always quoted with inner quotes doubled, so He said "hi" becomes "He
				// said ""hi"""; a null title or time becomes an empty field.
				csv.append(row.get("WORKORDERID")).append(",\"").append(title.replace("\"", "\"\"")).append("\",").append(row.get("CREATEDTIME") == null ? "" : row.get("CREATEDTIME"))
						.append(',').append(row.get("COMPLETEDTIME") == null ? "" : row.get("COMPLETEDTIME")).append('\n');
			}
			// The returned count is stored as syncedRows for isIntegrationEnabled to compare.
			int imported = ReportClientWrapper.getInstance().getReportClient().importData(ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS, REQUESTS_TABLE, ZRMEHandlerConstant.TRUNCATEADD, csv.toString());
			aplusQSUtil.addAplusAttribute("syncedRows", imported);
			aplusQSUtil.addAplusAttribute("IsDataSyncAPICalled", true);
			// Written only after a successful import.
			ConfigurationInterface.setConfigDetails("LastSyncTime", String.valueOf(System.currentTimeMillis()));
		}
		catch (Exception e)
		{
			fail("[QSinteg] the data sync failed", e);
		}
		aplusQSUtil.saveToJsonFile();
	}

	/** Whether the server holds every request synced; then the integration is enabled. */
	public boolean isIntegrationEnabled() throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		int rows = ReportClientWrapper.getInstance().getReportClient().getRowCount(ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS, REQUESTS_TABLE);
		// Compared as text: a stored syncedRows of 120 matches a server count of 120.
		boolean enabled = String.valueOf(rows).equals(aplusQSUtil.getString("syncedRows"));
		// The configuration and flags are written only on the first match, so later checks leave
		// them as they are.
		if (enabled && !aplusQSUtil.getBoolean("isIntegrationEnabled"))
		{
			ConfigurationInterface.setConfigDetails(ZRMEHandlerConstant.INTEGRATED_AP, "true");
			aplusQSUtil.addAplusAttribute("isIntegrationEnabled", true);
			aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);
			aplusQSUtil.saveToJsonFile();
		}
		return enabled;
	}

	public void removeIntegAttributes() throws Exception
	{
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		// Clearing the flags also resets the integration message to success.
		aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);
		// The recorded synced count is cleared along with the progress flags.
		for (String key : new String[] {"syncInitiatedAt", "isIntegInitiated", "IsDataSyncAPICalled", "syncedRows", "isIntegrationEnabled"})
		{
			aplusQSUtil.removeAplusAttribute(key);
		}
	}
}

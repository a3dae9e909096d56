/*
 * Exercises ReportHandler.do's designer pages and GenerateReportWidget.do through one client that
 * reports signs in once. The fixtures are four requests, three reports with their columns and
 * properties, and a chart widget. Pages come back as HTML; previousConfig pulls the config JSON
 * out of its "<b>previousConfig</b>" block. Several checks send that JSON back through showFilter
 * and require it unchanged.
 */
package com.calvodex.servicedesk.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

/** The report designer pages and their config JSON, the report handler's authorisation, and a chart widget. */
public class ReportConfigTest
{
	/**
	 * The single signed-in client that page and the widget test send every request through.
	 */
	static final HttpClient BROWSER = TestServer.client();

	/**
	 * Requests 22101-22104 (three "Printer jam"); a public tabular report 22501 with a bar chart of
	 * requests by subject on widget 22900, user 7's private report 22502, and an advanced matrix 22503.
	 */
	@BeforeAll
	public static void reports() throws Exception
	{
		TestServer.signIn(BROWSER, "administrator", "admin");
		String[] subjects = {"Printer jam", "VPN down", "Printer jam", "Printer jam"};
		for (int i = 0; i < subjects.length; i++)
		{
			// Each request is one day (86400000 ms) after the previous, from 1700000000000 for
			// 22101 to three days later for 22104.
			TestRows.put("WorkOrder", "WORKORDERID", 22101L + i, "TITLE", subjects[i], "CREATEDTIME", 1700000000000L + i * 86400000L);
		}
		TestRows.put("CustomReport_Details", "REPORTID", 22501L, "REPORT_NAME", "Requests by subject", "REPORTTYPE_ID", 1L, "MODULE_ID", 1L, "FOLDER_ID", 22001L, "IS_PUBLIC", true, "OWNERID", 1L, "CHART_ID", 2L);
		TestRows.put("CustomReport_Details", "REPORTID", 22502L, "REPORT_NAME", "Private", "REPORTTYPE_ID", 1L, "MODULE_ID", 1L, "IS_PUBLIC", false, "OWNERID", 7L);
		TestRows.put("CustomReport_Details", "REPORTID", 22503L, "REPORT_NAME", "By month", "REPORTTYPE_ID", 4L, "MODULE_ID", 1L, "FOLDER_ID", 22001L, "IS_PUBLIC", true, "OWNERID", 1L);
		TestRows.put("APIReportColumns", "ID", 22601L, "REPORTID", 22501L, "USAGE", "display", "POSITION", 1, "FIELD_NAME", "subject");
		TestRows.put("APIReportColumns", "ID", 22602L, "REPORTID", 22501L, "USAGE", "sort", "POSITION", 1, "FIELD_NAME", "id", "IS_ASCENDING", false);
		TestRows.put("APIReportProperties", "ID", 22701L, "REPORTID", 22501L, "CATEGORY", "chart", "PROPERTY", "x_axis_column", "VALUE", "subject");
		TestRows.put("APIReportProperties", "ID", 22702L, "REPORTID", 22503L, "CATEGORY", "matrix", "PROPERTY", "group1", "VALUE", "subject");
		TestRows.put("APIReportProperties", "ID", 22703L, "REPORTID", 22503L, "CATEGORY", "matrix", "PROPERTY", "columnGroup1", "VALUE", "created_time");
		TestRows.put("Widgets", "WIDGETID", 22900L, "TYPE", "Chart");
	}

	static String page(String query) throws Exception
	{
		HttpResponse<String> response = TestServer.get(BROWSER, "/ReportHandler.do?" + query);
		// On a status other than 200, the page body becomes the failure message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	static JSONObject previousConfig(String page)
	{
		// DOTALL lets the span's content run over several lines, and the lazy group stops at the
		// first </span>. Only &quot; is unescaped before parsing.
		Matcher matcher = Pattern.compile("<b>previousConfig</b>\\s*<span>(.*?)</span>", Pattern.DOTALL).matcher(page);
		assertTrue(matcher.find(), page);
		return new JSONObject(matcher.group(1).replace("&quot;", "\""));
	}

	static String encode(Object value)
	{
		// UTF-8 form encoding turns a space into "+", so "Tabular Reports" is sent as
		// Tabular+Reports.
		return URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
	}

	@Test
	void designerPagesShowTheModuleColumnsAndTheConfigComesBackTheSame() throws Exception
	{
		String tabular = page("module=showDisplayColumns&moduleID=1&reportType=" + encode("Tabular Reports") + "&displayColumnList=subject");
		assertTrue(tabular.contains("subject = Subject (java.lang.String)") && tabular.contains("created_time = Created Time (java.util.Date)"), tabular);
		assertEquals("[\"subject\"]", previousConfig(tabular).getJSONArray("displayColumns").toString());

		String simple = page("module=showMatrix&moduleID=1&reportType=" + encode("Matrix Reports") + "&simpleLeftColumn=subject&simpleTopColumn=created_time");
		// The group and summary sections may appear in either order; one of the two patterns must
		// match.
		assertTrue(simple.matches("(?s).*group_columns.*subject = Subject.*summary_columns.*id = Request ID.*") || simple.matches("(?s).*summary_columns.*id = Request ID.*group_columns.*subject = Subject.*"), simple);
		JSONObject simpleConfig = previousConfig(simple);
		assertEquals("3", simpleConfig.getString("reportTypeId"));
		assertEquals("subject", simpleConfig.getString("countColumn"));

		String advanced = page("module=showAdvancedMatrix&module_id=1");
		assertTrue(advanced.contains("Year,Month = sdp.reports.customReport.yearmonth") && advanced.contains("created_time = Created Time") && advanced.contains("max_date_filter_days</b>\n<span>30"), advanced);

		JSONObject stored = previousConfig(page("module=editReport&report_id=22501"));
		assertEquals("[{\"field\":\"id\",\"order\":\"desc\"}]", stored.getJSONArray("orderBy").toString());
		// The stored config, sent back through showFilter, must print the same as it came.
		assertEquals(stored.toString(), previousConfig(page("module=showFilter&previousConfig=" + encode(stored))).toString());

		JSONObject matrix = previousConfig(page("module=editReport&report_id=22503"));
		assertEquals("subject", matrix.getString("group1"));
		JSONObject reloaded = previousConfig(page("module=showFilter&previousConfig=" + encode(matrix)));
		// Only the original keys are compared one by one, so extra keys in the reloaded config do
		// not fail the check.
		for (String key : matrix.keySet())
		{
			assertEquals(matrix.get(key).toString(), reloaded.get(key).toString(), key);
		}
	}

	@Test
	void reportHandlerForwardsToThePageOfAVisibleReportAndRefusesAPrivateOne() throws Exception
	{
		String visible = page("module=editReport&report_id=22501");
		assertTrue(visible.contains("selected_columns") && visible.contains("<b>tabName</b>\n<span>Reports"), visible);
		// 22502 is private to owner 7. Both editReport and makeAsWidget answer with the privilege
		// message, still with status 200 as page requires.
		assertTrue(page("module=editReport&report_id=22502").contains("You do not have the privilege"));
		assertTrue(page("module=makeAsWidget&report_id=22502").contains("You do not have the privilege"));
	}

	@Test
	void chartWidgetCountsTheRequestsBySubject() throws Exception
	{
		HttpResponse<String> response = TestServer.get(BROWSER, "/GenerateReportWidget.do?widget_id=22900&report_id=22501&reportId=22501&isWidget=true");
		assertEquals(200, response.statusCode(), response.body());
		JSONObject chart = new JSONObject(response.body());
		assertTrue(chart.getBoolean("isWidget"));
		assertEquals("bar", chart.getString("graphType"));
		JSONObject values = new JSONObject();
		// Each data point's label maps to its value; a repeated label would overwrite the earlier
		// one.
		chart.getJSONArray("data").forEach(point -> values.put(((JSONObject) point).getString("label"), ((JSONObject) point).getInt("value")));
		// Three of the four fixture requests have the subject "Printer jam" and one has "VPN
		// down".
		assertEquals(3, values.getInt("Printer jam"));
		assertEquals(1, values.getInt("VPN down"));
	}
}

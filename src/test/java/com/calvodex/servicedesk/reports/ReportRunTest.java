/*
 * Exercises the report module end to end against a running test server and its database. reports()
 * seeds folders, reports, technicians and lookup rows once, and putRequests adds four requests for
 * the tests that need them. Each test drives pages through page() or the v3 API through
 * TestServer, then reads stored rows back with rows(). Saved and duplicated reports, the
 * personalised folder order, v3 execution and listing, the canned KPI SQL and the XML exporter are
 * checked in turn. Tests may run in any order, so assertions on shared data accept either state,
 * and the canned-report test measures counts as differences from a baseline.
 */
package com.calvodex.servicedesk.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.utils.DefaultReports;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;
import com.calvodex.servicedesk.reports.utils.XMLExporter;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;

/** Saving and duplicating reports, the order of folders and reports, the report v3 operations, the canned reports' SQL and the data XML export. */
public class ReportRunTest
{
	/**
	 * One client is shared by every test; reports() signs it in as administrator before any test
	 * runs, and the assertions expect that session's user, 1, as owner.
	 */
	static final HttpClient BROWSER = TestServer.client();
	/**
	 * Passed to TestServer.v3 under the name authtoken on the v3 report calls.
	 */
	static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";
	/**
	 * Milliseconds in a day, used both to truncate the clock to midnight UTC and to shift creation
	 * times.
	 */
	static final long DAY = 86400000L;
	/** 06:00 UTC of the day before today. */
	static final long YESTERDAY = System.currentTimeMillis() / DAY * DAY - DAY + 6 * 3600000L;

	/**
	 * Folders 23201-23203, query reports 23301-23302 (folder 23201) and 23311 (23202), a public tabular report 23321 of
	 * subject and id with the filter id > 23102, user 7's private report 23322, and requests 23101-23104 (subject "RR printer") of technicians RRAlice
	 * and RRBob in queue RR Network, priority RR High, impact RR Wide and category RR Printers: 23101 closed 30 minutes after
	 * it was made yesterday within its SLA, 23102 closed after 5 hours overdue, 23103 open 4 days awaiting the user's reply,
	 * 23104 on hold 40 days.
	 */
	@BeforeAll
	public static void reports() throws Exception
	{
		// Later page() calls run in this session, so rows saved through pages carry the
		// administrator as owner.
		TestServer.signIn(BROWSER, "administrator", "admin");
		TestRows.put("CustomReport_Folder", "FOLDER_ID", 23201L, "FOLDER_NAME", "RR Queries", "OWNERID", 1L);
		TestRows.put("CustomReport_Folder", "FOLDER_ID", 23202L, "FOLDER_NAME", "RR More", "OWNERID", 1L);
		TestRows.put("CustomReport_Folder", "FOLDER_ID", 23203L, "FOLDER_NAME", "RR Saved", "OWNERID", 1L);
		// Each pair is a report id and its folder; all three are type 2, the kind query_reports
		// lists folder by folder.
		for (long[] report : new long[][] {{23301L, 23201L}, {23302L, 23201L}, {23311L, 23202L}})
		{
			TestRows.put("CustomReport_Details", "REPORTID", report[0], "REPORT_NAME", "Query " + report[0], "REPORTTYPE_ID", 2L, "MODULE_ID", 1L, "FOLDER_ID", report[1], "IS_PUBLIC", true, "OWNERID", 1L);
		}
		// The only seeded report in folder 23203 is type 1, so query_reports leaves that folder
		// out.
		TestRows.put("CustomReport_Details", "REPORTID", 23321L, "REPORT_NAME", "RR subjects", "REPORTTYPE_ID", 1L, "MODULE_ID", 1L, "FOLDER_ID", 23203L, "IS_PUBLIC", true, "OWNERID", 1L);
		TestRows.put("APIReportColumns", "ID", 23401L, "REPORTID", 23321L, "USAGE", "display", "POSITION", 1, "FIELD_NAME", "subject");
		TestRows.put("APIReportColumns", "ID", 23402L, "REPORTID", 23321L, "USAGE", "display", "POSITION", 2, "FIELD_NAME", "id");
		// The filter value 23102 keeps request 23102 out of the executed report, which the v3 test
		// checks.
		TestRows.put("CustomReportFilterColumns", "FILTERID", 23411L, "REPORTID", 23321L, "MATCH_TYPE", "AND", "VALUE", "23102", "CRITERIA_ID", 12L, "FIELD_NAME", "id");
		// No folder, IS_PUBLIC false and owner 7, so the administrator's main page must not list
		// it and executing it through v3 answers with status 4002.
		TestRows.put("CustomReport_Details", "REPORTID", 23322L, "REPORT_NAME", "RR private", "REPORTTYPE_ID", 1L, "MODULE_ID", 1L, "IS_PUBLIC", false, "OWNERID", 7L);
		TestRows.put("AaaUser", "USER_ID", 23001L, "FIRST_NAME", "RRAlice");
		TestRows.put("AaaUser", "USER_ID", 23002L, "FIRST_NAME", "RRBob");
		TestRows.put("QueueDefinition", "QUEUEID", 23011L, "QUEUENAME", "RR Network");
		TestRows.put("PriorityDefinition", "PRIORITYID", 23021L, "PRIORITYNAME", "RR High");
		TestRows.put("ImpactDefinition", "IMPACTID", 23031L, "NAME", "RR Wide");
		TestRows.put("CategoryDefinition", "CATEGORYID", 23041L, "CATEGORYNAME", "RR Printers");
	}

	/**
	 * Called by the tests that need requests rather than by reports(); the canned-report test
	 * deletes the WorkOrder rows before calling it again, so its counts move by exactly these four
	 * requests whatever ran first.
	 */
	static void putRequests() throws Exception
	{
		// Per request: id, created time, completed time (null while open), STATUSID, ISOVERDUE,
		// owner and NOTIFICATIONSTATUS. 23101 closes 1800000 ms (30 minutes) after creation and
		// 23102 18000000 ms (5 hours) after. Since now lies 18 to 42 hours past YESTERDAY, 23103
		// is 3.75 to 4.75 days old and 23104 39.75 to 40.75 days old.
		Object[][] requests = {{23101L, YESTERDAY, YESTERDAY + 1800000L, 3L, false, 23001L, null}, {23102L, YESTERDAY, YESTERDAY + 5 * 3600000L, 3L, true, 23001L, null},
			{23103L, YESTERDAY - 3 * DAY, null, 1L, false, 23001L, "TECH_REPLY"}, {23104L, YESTERDAY - 39 * DAY, null, 2L, false, 23002L, null}};
		for (Object[] r : requests)
		{
			TestRows.put("WorkOrder", "WORKORDERID", r[0], "TITLE", "RR printer", "CREATEDTIME", r[1], "COMPLETEDTIME", r[2]);
			TestRows.put("WorkOrderStates", "WORKORDERID", r[0], "STATUSID", r[3], "ISOVERDUE", r[4], "OWNERID", r[5], "NOTIFICATIONSTATUS", r[6], "PRIORITYID", 23021L, "IMPACTID", 23031L, "CATEGORYID", 23041L);
			TestRows.put("WorkOrder_Queue", "WORKORDERID", r[0], "QUEUEID", 23011L);
		}
	}

	/**
	 * Runs one statement and returns each row as a map keyed by lower-cased column label, so
	 * lookups such as get("r") hold whatever case the database reports labels in.
	 */
	static List<Map<String, Object>> rows(String sql) throws Exception
	{
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next())
			{
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					// Every Number becomes a Long so assertEquals against long literals works
					// whatever numeric type the driver returns; longValue truncates fractions, so
					// 66.67 becomes 66. A label repeated in one row keeps only its last column's
					// value.
					row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i) instanceof Number ? ((Number) rs.getObject(i)).longValue() : rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * GETs ReportHandler.do with the given query string; any status other than 200 fails the test
	 * with the body as the message.
	 */
	static String page(String query) throws Exception
	{
		HttpResponse<String> response = TestServer.get(BROWSER, "/ReportHandler.do?" + query);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	@Test
	void savedReportWritesItsRowsItsDuplicateTooAndItsFiltersComeBackNamed() throws Exception
	{
		// A tabular report of module 1 showing subject and id, sorted by id descending, with two
		// AND filters: subject is "Printer jam" and created time greater than a millisecond
		// timestamp.
		JSONObject config = new JSONObject().put("reportTypeId", "1").put("moduleId", "1").put("reportTitle", "Printers").put("displayColumns", new JSONArray().put("subject").put("id"))
				.put("orderBy", new JSONArray().put(new JSONObject().put("field", "id").put("order", "desc")))
				.put("criteriaJSON", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("criteriaId", 1).put("values", new JSONArray().put("Printer jam")).put("logical_operator", "AND"))
						.put(new JSONObject().put("field", "created_time").put("condition", "greater than").put("criteriaId", 22).put("values", new JSONArray().put("1700049600000")).put("logical_operator", "AND")));
		// The config goes encoded by ReportConfigTest.encode as previousConfig; the answer names
		// the new report id between underscores, such as "success_23555_false".
		String saved = page("module=saveReport&reportName=Open+printers&desc=Printers&folderId=23203&ispublic=true&previousConfig=" + ReportConfigTest.encode(config));
		assertTrue(saved.matches("success_\\d+_false"), saved);
		// The piece after the first underscore is the id: "success_23555_false" gives 23555.
		long reportId = Long.parseLong(saved.split("_")[1]);
		// The row must carry the form's name, the title, type, folder and public flag, and owner 1
		// from the signed-in session.
		assertEquals("Open printers|Printers|1|23203|true|1", rows("SELECT REPORT_NAME || '|' || REPORT_TITLE || '|' || REPORTTYPE_ID || '|' || FOLDER_ID || '|' || IS_PUBLIC || '|' || OWNERID AS r FROM CustomReport_Details WHERE REPORTID = " + reportId).get(0).get("r"));
		// Ordering by USAGE puts "display" before "sort", and POSITION keeps subject before id;
		// the descending order is stored as IS_ASCENDING false.
		assertEquals("[display subject true, display id true, sort id false]", rows("SELECT USAGE || ' ' || FIELD_NAME || ' ' || IS_ASCENDING AS c FROM APIReportColumns WHERE REPORTID = " + reportId + " ORDER BY USAGE, POSITION").stream().map(row -> row.get("c")).collect(Collectors.toList()).toString());

		String duplicate = page("module=createDuplicateReport&report_id=" + reportId + "&reportName=Copy+of+printers&folderId=23203&ispublic=false");
		// Both answers end in _false, so the strings differ only when the ids differ.
		assertTrue(duplicate.matches("success_\\d+_false") && !duplicate.equals(saved), duplicate);
		long copyId = Long.parseLong(duplicate.split("_")[1]);
		// The duplicate page proposes the source's name prefixed with "Copy of ".
		assertTrue(page("module=showDuplicateReportPage&report_id=" + reportId).contains("Copy of Open printers_"));
		// The copy keeps the three column rows (two display, one sort) and both filters, but takes
		// its own name and the private flag from the request.
		assertEquals("Copy of printers false 3 2", rows("SELECT REPORT_NAME || ' ' || IS_PUBLIC || ' ' || (SELECT COUNT(*) FROM APIReportColumns c WHERE c.REPORTID = d.REPORTID) || ' ' || (SELECT COUNT(*) FROM CustomReportFilterColumns f WHERE f.REPORTID = d.REPORTID) AS r FROM CustomReport_Details d WHERE REPORTID = " + copyId).get(0).get("r"));

		List<String> filters = new ArrayList<>();
		// Reads the copy's filters back in English: field names come back as labels and the
		// created-time milliseconds as a formatted date.
		for (CriteriaDetails criteria : ReportData.getInstance().getCriteriaFrom(copyId, Locale.ENGLISH))
		{
			filters.add(criteria.columnName + " " + criteria.criteriaName + " " + criteria.value + " " + criteria.matchType);
		}
		// Natural ordering makes the check independent of the order the filters are returned in.
		filters.sort(null);
		assertEquals("[Created Time greater than 2023-11-15 AND, Subject is Printer jam AND]", filters.toString());
	}

	@Test
	void theUsersOrderOfFoldersAndReportsIsKeptAndTheMainPageListsThemInIt() throws Exception
	{
		// Positions are string keys "0" and "1"; the stored order puts folder 23202 first and,
		// inside 23201, report 23302 before 23301.
		JSONObject order = new JSONObject().put("reorderJSON", new JSONObject()
				.put("0", new JSONObject().put("folderId", 23202L).put("reportJSON", new JSONObject().put("0", 23311L)))
				.put("1", new JSONObject().put("folderId", 23201L).put("reportJSON", new JSONObject().put("0", 23302L).put("1", 23301L))));
		// The order is stored as a personalization through v3, with the data passed as a JSON
		// string; 201 means it was created.
		HttpResponse<String> stored = TestServer.v3(BROWSER, "POST", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "report-reorder").put("data", order.toString())).toString());
		assertEquals(201, stored.statusCode(), stored.body());
		// The stored key carries the suffix _1 and CREATEDBY 1, and exactly one such row exists.
		assertEquals(1L, rows("SELECT COUNT(*) AS n FROM UserPersonalize WHERE PERSONALIZEKEY = 'report-reorder_1' AND CREATEDBY = 1").get(0).get("n"));

		String home = page("module=showReportMainPage");
		// indexOf returns -1 for a missing name, so the comparisons with 0 below also prove each
		// folder is on the page.
		int more = home.indexOf("RR More"), queries = home.indexOf("RR Queries"), saved = home.indexOf("RR Saved");
		assertTrue(more > 0 && more < queries && queries < home.indexOf("report_23302") && home.indexOf("report_23302") < home.indexOf("report_23301"), home);
		// Folder 23203 was absent from the stored order yet is listed before RR More, and the
		// private report 23322 is absent.
		assertTrue(saved > 0 && saved < more && home.contains("report_23321") && !home.contains("report_23322"), home);
		// Folders absent from the stored order went ahead of it; the home page kept the new order.
		JSONObject kept = new JSONObject(rows("SELECT PERSONALIZEDDATA AS d FROM UserPersonalize WHERE PERSONALIZEKEY = 'report-reorder_1'").get(0).get("d").toString()).getJSONObject("reorderJSON");
		// The two stored folders end the kept order, so key length - 2 holds 23202: with three
		// entries that is key "1".
		assertEquals(23202L, kept.getJSONObject(String.valueOf(kept.length() - 2)).getLong("folderId"));
	}

	@Test
	void reportOperationsRunSavedReportsAndQueriesAndListTheQueryReports() throws Exception
	{
		// The requests feed both the executed report and the raw query below.
		putRequests();
		HttpResponse<String> executed = TestServer.v3(BROWSER, "GET", "reports/23321/execute", null, "authtoken", KEY);
		assertEquals(200, executed.statusCode(), executed.body());
		JSONObject report = new JSONObject(executed.body()).getJSONObject("execute");
		// Column names come back as display labels in the stored POSITION order.
		assertEquals("[\"Subject\",\"Request ID\"]", report.getJSONArray("columns").toString());
		// Rows are arrays in column order; 23104 passes the id filter, and no part of the body may
		// mention 23102, which the filter excludes.
		assertTrue(report.getJSONArray("rows").toString().contains("[\"RR printer\",23104]") && !executed.body().contains("23102"), executed.body());

		// A raw SELECT sent as the request body; each row comes back as an array in select-list
		// order, with numbers unquoted.
		JSONObject query = new JSONObject(TestServer.v3(BROWSER, "GET", "reports/execute_query", "{\"query\": \"SELECT WORKORDERID, TITLE FROM WorkOrder WHERE WORKORDERID BETWEEN 23101 AND 23102 ORDER BY 1\"}", "authtoken", KEY).body());
		assertEquals("[[23101,\"RR printer\"],[23102,\"RR printer\"]]", query.getJSONObject("execute_query").getJSONArray("rows").toString());

		// The unclosed quote makes the statement fail, reported as status 4001 in response_status
		// instead of rows.
		HttpResponse<String> malformed = TestServer.v3(BROWSER, "GET", "reports/execute_query", "{\"query\": \"SELECT TITLE FROM WorkOrder WHERE TITLE = 'unclosed\"}", "authtoken", KEY);
		assertEquals(4001, new JSONObject(malformed.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), malformed.body());
		// User 7's private report is refused with 4002.
		HttpResponse<String> privateReport = TestServer.v3(BROWSER, "GET", "reports/23322/execute", null, "authtoken", KEY);
		assertEquals(4002, new JSONObject(privateReport.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), privateReport.body());

		// Only the 200 check applies here; the page body is discarded.
		page("module=showReportMainPage");
		JSONArray folders = new JSONObject(TestServer.v3(BROWSER, "GET", "reports/query_reports", null, "authtoken", KEY).body()).getJSONObject("query_reports").getJSONArray("reports");
		Map<String, String> lists = new HashMap<>();
		// Maps each folder name to its report ids joined by commas, such as "23302,23301".
		folders.forEach(folder -> lists.put(((JSONObject) folder).getString("name"), ((JSONObject) folder).getJSONArray("reports_list").toList().stream().map(r -> ((Map<?, ?>) r).get("id").toString()).collect(Collectors.joining(","))));
		// Either order of 23301 and 23302 passes because the reorder test may or may not have run
		// first; RR Saved holds only type 1 reports and is not listed.
		assertTrue(lists.get("RR Queries").matches("2330[12],2330[12]") && "23311".equals(lists.get("RR More")) && !lists.containsKey("RR Saved"), folders.toString());
	}

	@Test
	void cannedReportsCountTheRequestsMadeInTheirGroups() throws Exception
	{
		DefaultReports reports = new DefaultReports();
		// The window runs from 9 days before YESTERDAY to one day after it, covering the creation
		// of 23101, 23102 and 23103 but not 23104, made 39 days before YESTERDAY.
		String from = String.valueOf(YESTERDAY - 9 * DAY), to = String.valueOf(YESTERDAY + DAY);
		// processReportRequest returns SQL text, which rows() then runs.
		String yearMonth = reports.processReportRequest("KPI_COUNT_CREATEDANDCOMPLETED_YEARANDMONTH", from, to), byHour = reports.processReportRequest("KPI_COUNT_TICKETCREATED_HOURRANGE_MONTHYEAR", from, to);
		// The CTE lets a DELETE go through executeQuery, which needs a result set; dropping the
		// four requests lets a baseline be taken without them.
		rows("WITH gone AS (DELETE FROM WorkOrder WHERE WORKORDERID BETWEEN 23101 AND 23104 RETURNING 1) SELECT COUNT(*) FROM gone");
		// An empty column name matches every key, so the hour-range figure sums every Long in
		// every row.
		long[] before = {sum(rows(yearMonth), "created"), sum(rows(yearMonth), "completed"), sum(rows(byHour), "")};
		putRequests();
		// With the requests put back, created totals rise by 4 and completed by 2, for 23101 and
		// 23102.
		assertEquals(before[0] + 4, sum(rows(yearMonth), "created"));
		assertEquals(before[1] + 2, sum(rows(yearMonth), "completed"));
		assertEquals(before[2] + 4, sum(rows(byHour), ""));

		// Technician 23001 owns three requests in the window, two of them closed: 23101 within its
		// SLA and 23102 overdue, so 1 of 2 gives 50 on each side. sorted() lists the keys
		// alphabetically so the whole row compares as one string.
		assertEquals("{% of calls created & completed within sla=50, %of calls  created and completed exceeding sla=50, no of calls closed exceeding sla=1, no: of calls closed within sla=1, technician=RRAlice, total closed calls=2, total number of calls created=3}",
				sorted(only(rows(reports.processReportRequest("KPI_TECHNICIAN", from, to)), "technician", "RRAlice")));
		// Technician 23002's only request, 23104, lies before the window, so no row matches and
		// only() returns an empty map.
		assertEquals(0, only(rows(reports.processReportRequest("KPI_TECHNICIAN", from, to)), "technician", "RRBob").size());
		assertEquals("{% of calls created & completed within sla=50, %of calls  created and completed exceeding sla=50, group=RR Network, no of calls closed exceeding sla=1, no: of calls closed within sla=1, technician=RRAlice, total closed calls=2, total number of calls created=3}",
				sorted(only(rows(reports.processReportRequest("KPI_TECHNICIAN_GROUP", from, to)), "technician", "RRAlice")));
		// All of RR Network's requests share priority RR High, so three inbound, two completed and
		// one violated fall in one row.
		assertEquals("{% sla not violated=50, completed=2, groups=RR Network, inbound=3, priority=RR High, sla not violated=1, sla violated %=50, sla violated count=1}",
				sorted(only(rows(reports.processReportRequest("KPI_GROUP_TECHNICIAN_PRIORITY", from, to)), "groups", "RR Network")));
		// 23101 took 30 minutes and 23102 5 hours, so one each lands in "< 1 hr" and "4-8 hrs" and
		// none in "1-4 hrs".
		Map<String, Object> hours = only(rows(reports.processReportRequest("KPI_RESOLVED_COUNT_HOUR", from, to)), "group", "RR Network");
		assertEquals("2 1 1 0", hours.get("total") + " " + hours.get("< 1 hr") + " " + hours.get("4-8 hrs") + " " + hours.get("1-4 hrs"));
		// Three requests in the window have impact RR Wide and two are closed: 2 of 3 is 66.67,
		// which comes back as 66. The one open request, 23103, is awaiting the user's reply.
		assertEquals("{% sla not violated=100, awaiting user response=1, closed=2, closed percentage=66, impact=RR Wide, on hold=null, open=1, resolved=null, sla not violated=2, sla violated %=50, sla violated count=1, totalcount=3}",
				sorted(only(rows(reports.processReportRequest("KPI_COUNT_TICKETCREATED_MONTH_IMPACT", from, to)), "impact", "RR Wide")));
		// The two open requests, 23103 at 3.75 to 4.75 days and 23104 at 39.75 to 40.75 days, land
		// in "2 - 5 days" and "more than 30 days", although 23104 lies outside the window.
		String ages = "{0 - 2 days=0, 10 - 15 days=0, 15 - 30 days=0, 2 - 5 days=1, 5 - 10 days=0, more than 30 days=1, total pending count=2}";
		// Dropping the grouping column lets one expected string serve the queue, category and
		// priority reports.
		assertEquals(ages, sorted(only(rows(reports.processReportRequest("PENDING_REQUEST_AGE_BY_GROUP", from, to)), "queuename", "RR Network"), "queuename"));
		assertEquals(ages, sorted(only(rows(reports.processReportRequest("PENDING_REQUEST_AGE_BY_CATEGORY", from, to)), "categoryname", "RR Printers"), "categoryname"));
		assertEquals(ages, sorted(only(rows(reports.processReportRequest("PENDING_REQUEST_AGE_BY_PRIORITY", from, to)), "priorityname", "RR High"), "priorityname"));
		// By technician, 23104 is counted as technician 23002's one request pending over 30 days.
		assertEquals(1L, only(rows(reports.processReportRequest("PENDING_REQUEST_AGE_BY_TECHNICIAN", from, to)), "first_name", "RRBob").get("more than 30 days"));
	}

	static long sum(List<Map<String, Object>> rows, String column)
	{
		// Sums over all rows the Long values whose key contains the given text; nulls and other
		// types are skipped, and "" matches every column.
		return rows.stream().flatMap(row -> row.entrySet().stream()).filter(e -> e.getKey().contains(column) && e.getValue() instanceof Long).mapToLong(e -> (Long) e.getValue()).sum();
	}

	static Map<String, Object> only(List<Map<String, Object>> rows, String column, String value)
	{
		// Fails when more than one row has the value; when none does, returns an immutable empty
		// map, whose size() is 0.
		List<Map<String, Object>> matching = rows.stream().filter(row -> value.equals(row.get(column))).collect(Collectors.toList());
		assertTrue(matching.size() <= 1, matching.toString());
		return matching.isEmpty() ? Map.of() : matching.get(0);
	}

	static String sorted(Map<String, Object> row, String... left)
	{
		// TreeMap sorts the keys, so toString gives the order the expected strings are written in;
		// null values print as "null".
		Map<String, Object> copy = new java.util.TreeMap<>();
		row.forEach((key, value) -> copy.put(key, value));
		// The keys removed are those that differ between otherwise equal rows, such as the
		// grouping column.
		for (String key : left)
		{
			copy.remove(key);
		}
		return copy.toString();
	}

	@Test
	void filledReportExportsAsDataXmlWithARowPerDetailLine() throws Exception
	{
		// Builds the report design in code: a title band, a column header band and a detail band.
		JasperDesign design = new JasperDesign();
		design.setName("requests");
		JRDesignBand header = new JRDesignBand();
		header.setHeight(20);
		JRDesignBand detail = new JRDesignBand();
		detail.setHeight(20);
		// Each column name gives a String field f0 or f1, a header label and a detail text field,
		// both keyed from the name by ReportExporterConstants.getKey.
		String[] columns = {"Request ID", "Subject"};
		for (int i = 0; i < columns.length; i++)
		{
			JRDesignField field = new JRDesignField();
			field.setName("f" + i);
			field.setValueClass(String.class);
			design.addField(field);
			JRDesignStaticText label = new JRDesignStaticText();
			label.setKey(ReportExporterConstants.getKey(ReportExporterConstants.EXPORTER_KEY_REPORT_COLUMN_HEADER, columns[i]));
			label.setText(columns[i]);
			// Offsets of 100 place each column beside the last without overlap.
			label.setX(i * 100);
			label.setWidth(100);
			label.setHeight(20);
			header.addElement(label);
			JRDesignTextField value = new JRDesignTextField();
			value.setKey(ReportExporterConstants.getKey(ReportExporterConstants.EXPORTER_KEY_REPORT_COLUMN, columns[i]));
			value.setExpression(new JRDesignExpression("$F{f" + i + "}"));
			value.setX(i * 100);
			value.setWidth(100);
			value.setHeight(20);
			detail.addElement(value);
		}
		JRDesignStaticText title = new JRDesignStaticText();
		// The title's key is what the exporter writes as the ReportTitle element.
		title.setKey(ReportExporterConstants.EXPORTER_KEY_REPORT_TITLE);
		title.setText("Open requests");
		title.setWidth(200);
		title.setHeight(20);
		JRDesignBand titleBand = new JRDesignBand();
		titleBand.setHeight(20);
		titleBand.addElement(title);
		design.setTitle(titleBand);
		// Title and header bands are set directly, while the detail band goes into the detail
		// section, cast from the JRSection interface to reach addBand.
		design.setColumnHeader(header);
		((JRDesignSection) design.getDetailSection()).addBand(detail);
		List<Map<String, ?>> lines = List.of(Map.of("f0", "101", "f1", "Printer jam"), Map.of("f0", "102", "f1", "VPN down"), Map.of("f0", "103", "f1", "Mail"));
		// Compiled and filled with no parameters, one detail line per map.
		JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(design), new HashMap<>(), new JRMapCollectionDataSource(lines));

		XMLExporter exporter = new XMLExporter();
		StringWriter xml = new StringWriter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleXmlExporterOutput(xml));
		exporter.exportReport();
		// Whitespace between tags is removed so the contains checks ignore indentation.
		String out = xml.toString().replaceAll(">\\s+<", "><");
		assertTrue(out.contains("<report><page><ReportTitle><![CDATA[Open requests]]></ReportTitle>"), out);
		// The -1 limit keeps trailing empty pieces, so pieces minus one counts the occurrences:
		// "a<Row>b<Row>" splits into 3 pieces, meaning 2 rows.
		assertEquals(3, out.split("<Row>", -1).length - 1, out);
		// The column "Request ID" is written as the element RequestLOWLINEID.
		assertTrue(out.contains("<Row><RequestLOWLINEID><![CDATA[101]]></RequestLOWLINEID><Subject><![CDATA[Printer jam]]></Subject></Row>"), out);
	}
}

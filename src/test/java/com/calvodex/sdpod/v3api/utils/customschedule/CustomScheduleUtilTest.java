/*
 * Seeds a scheduler, a custom schedule pointing at it and two reports, then drives
 * CustomScheduleUtil to turn the schedule and its scheduler off and back on, reading each column
 * back after every step. It then checks how report argument strings are validated and how report
 * ids map to names.
 */
package com.calvodex.sdpod.v3api.utils.customschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.test.TestRows;

class CustomScheduleUtilTest
{
	/**
	 * Reads one column of the first row whose id column equals id.
	 */
	private static Object column(String table, String idColumn, long id, String column) throws Exception
	{
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL)).getRow(table).get(column);
	}

	@Test
	void aScheduleIsEnabledDisabledResumedSuspendedAndItsReportArgumentsChecked() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		// The custom schedule 9502 refers to this scheduler through SCHEDULER_ID 9501; the reports
		// differ only in REPORTTYPE_ID, 2 for 9503 and 1 for 9504.
		TestRows.put("Scheduler", "SCHEDULE_ID", 9501L, "NAME", "Nightly", "STATUS", "enabled");
		TestRows.put("CustomSchedule", "ID", 9502L, "NAME", "Nightly reports", "STATUS", true, "SCHEDULER_ID", 9501L);
		TestRows.put("CustomReport_Details", "REPORTID", 9503L, "REPORT_NAME", "Open requests", "REPORTTYPE_ID", 2L);
		TestRows.put("CustomReport_Details", "REPORTID", 9504L, "REPORT_NAME", "Query report", "REPORTTYPE_ID", 1L);
		CustomScheduleUtil util = CustomScheduleUtil.getInstance();

		// Follows custom schedule 9502 to its scheduler, 9501.
		Long schedulerId = util.getCustomScheduleSchedulderId(9502L, 1L);
		assertEquals(9501L, schedulerId);
		// updateCustomSchedule changes only the CustomSchedule status; the scheduler's status
		// needs the separate handleEnableStatus call below.
		assertTrue(util.updateCustomSchedule(9502L, false, 1L));
		assertEquals(false, column("CustomSchedule", "ID", 9502L, "STATUS"));
		// Turning the scheduler off stores "suspended" in the Scheduler row.
		assertTrue(util.handleEnableStatus(schedulerId, false));
		assertEquals("suspended", column("Scheduler", "SCHEDULE_ID", 9501L, "STATUS"));
		assertTrue(util.handleEnableStatus(schedulerId, true));
		assertTrue(util.updateCustomSchedule(9502L, true, 1L));
		assertEquals(List.of("enabled", true), List.of(column("Scheduler", "SCHEDULE_ID", 9501L, "STATUS"), column("CustomSchedule", "ID", 9502L, "STATUS")));

		// Worked case: 9503 appears twice, which sets the duplicate flag; 9504, the type 1 report,
		// is listed as invalid; the word "weekly" is removed, leaving two spaces between the first
		// two ids.
		JSONObject check = util.reportValidation("$REPORTID:9503 weekly $REPORTID:9504 $REPORTID:9503");
		assertTrue(check.getBoolean("duplicate_report_ids_found"));
		assertEquals(List.of("9504"), check.getJSONArray("invalid_reportIds_list").toList());
		assertEquals("$REPORTID:9503  $REPORTID:9504 $REPORTID:9503", check.getString("report_arguments"));
		// Four report ids are already too many and set report_count_error.
		assertTrue(util.reportValidation("$REPORTID:1 $REPORTID:2 $REPORTID:3 $REPORTID:4").getBoolean("report_count_error"));
		assertEquals(25, util.getMaximumAllowedSchedules());
		// Only 9503, the type 2 report, has a name in the names object, so 9504 gives none and
		// only "Open requests" remains.
		assertEquals("Open requests", util.convertArugumentsIdsToReportNames("$REPORTID:9503 $REPORTID:9504", util.getReportNamesObj()));
	}
}

/*
 * Stores a workflow's calendar schedule: a Scheduler row named after the schedule, together with a
 * CalendarSchedule row for the workflow. Both rows are added in one DataObject. The static helpers
 * turn hours and minutes into the seconds that TIME_OF_DAY holds, and split dd-MM-yyyy strings
 * into day, month and year numbers.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.Properties;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Calendar schedules of workflows: a Scheduler row by name, and its CalendarSchedule row with the
 * type (Daily, ...), the time of day in seconds, and the date it starts from.
 */
public class CalendarScheduler
{
	/** The time of day in seconds. */
	public static Integer getConvertedTime(Integer hours, Integer minutes)
	{
		// For example, 9 hours and 30 minutes give 32400 + 1800 = 34200. A null argument throws
		// NullPointerException on unboxing.
		return hours * 3600 + minutes * 60;
	}

	/** The day of a date written dd-MM-yyyy. */
	public static Integer getDayOfDate(String date)
	{
		// The date helpers split on "-" and parse one field, so a leading zero such as "05" gives
		// 5. A non-numeric field throws NumberFormatException, and a missing field throws
		// ArrayIndexOutOfBoundsException.
		return Integer.valueOf(date.split("-")[0]);
	}

	/** The month (1 to 12) of a date written dd-MM-yyyy. */
	public static Integer getMonthOfDate(String date)
	{
		return Integer.valueOf(date.split("-")[1]);
	}

	public static Integer getYearOfDate(String date)
	{
		return Integer.valueOf(date.split("-")[2]);
	}

	/** Adds the schedule of the properties workflowName, scheduleType, scheduleName, timeOfDay, dateOfMonth, monthOfYear and yearOfDecade. */
	public DataObject addSchedule(Properties properties) throws Exception
	{
		DataObject schedule = DataAccessUtil.getInstance().constructDataObject();
		Row scheduler = new Row("Scheduler");
		scheduler.set("NAME", properties.get("scheduleName"));
		schedule.addRow(scheduler);
		Row calendar = new Row("CalendarSchedule");
		// Copies whatever SCHEDULE_ID the new Scheduler row holds before it is added, so that the
		// CalendarSchedule row refers to the Scheduler row added with it in the same DataObject.
		calendar.set("SCHEDULE_ID", scheduler.get("SCHEDULE_ID"));
		calendar.set("WORKFLOW_NAME", properties.get("workflowName"));
		calendar.set("SCHEDULE_TYPE", properties.get("scheduleType"));
		calendar.set("TIME_OF_DAY", properties.get("timeOfDay"));
		calendar.set("DAY_OF_MONTH", properties.get("dateOfMonth"));
		calendar.set("MONTH_OF_YEAR", properties.get("monthOfYear"));
		calendar.set("YEAR_OF_DECADE", properties.get("yearOfDecade"));
		schedule.addRow(calendar);
		// Both rows go to the database in a single add, and the DataObject that add returns is
		// handed back to the caller.
		return DataAccessUtil.getInstance().add(schedule);
	}
}

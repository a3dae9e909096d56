/*
 * Builds the MySQL report SQL by passing the PostgreSQL text through toMySQL. The overrides only
 * wrap their parent's text; the reports not overridden, such as the KPI ones and the
 * status-by-impact count, run unchanged.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * The canned reports' SQL for MySQL: the PostgreSQL text with its date functions in MySQL's
 * (FROM_UNIXTIME and HOUR are MySQL's own; to_char gives way to DATE_FORMAT and MONTHNAME, the
 * interval of days to TIMESTAMPDIFF). The KPI counts and the ranges of hours are plain SQL.
 */
public class MYSQLDefaultReports extends PGSQLDefaultReports
{
	private static String toMySQL(String sql)
	{
		// FROM_UNIXTIME stays as it is, so the DATE_PART rule keeps the captured call. For
		// example, DATE_PART('day', now() - FROM_UNIXTIME(c/1000)) becomes TIMESTAMPDIFF(DAY,
		// FROM_UNIXTIME(c/1000), now()). The lazy .*? stops at the first ,'YYYY'.
		return sql.replaceAll("to_char\\((.*?),'YYYY'\\)", "DATE_FORMAT($1,'%Y')")
				.replaceAll("to_char\\((.*?),'Month'\\)", "MONTHNAME($1)")
				.replace("CURRENT_DATE-INTERVAL '1 YEAR'", "CURRENT_DATE - INTERVAL 1 YEAR")
				.replaceAll("DATE_PART\\('day', now\\(\\) - (FROM_UNIXTIME\\([^)]*\\))\\)", "TIMESTAMPDIFF(DAY, $1, now())");
	}

	@Override
	public String getCountofRequestCreatedAndCompletedByYearAndMonth()
	{
		return toMySQL(super.getCountofRequestCreatedAndCompletedByYearAndMonth());
	}

	@Override
	public String getRequestCreatedbyHour()
	{
		return toMySQL(super.getRequestCreatedbyHour());
	}

	@Override
	public String getPendingRequestAgeByGroup()
	{
		return toMySQL(super.getPendingRequestAgeByGroup());
	}

	@Override
	public String getPendingRequestAgeByCategory()
	{
		return toMySQL(super.getPendingRequestAgeByCategory());
	}

	@Override
	public String getPendingRequestAgeByTechnician()
	{
		return toMySQL(super.getPendingRequestAgeByTechnician());
	}

	@Override
	public String getPendingRequestAgeByPriority()
	{
		return toMySQL(super.getPendingRequestAgeByPriority());
	}
}

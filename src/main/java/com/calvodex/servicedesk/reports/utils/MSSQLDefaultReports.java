/*
 * Builds the SQL Server report SQL by passing the inherited PostgreSQL text through the
 * substitutions in toMSSQL. Each override just wraps its parent's text; the reports not overridden
 * are returned unchanged.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * The canned reports' SQL for Microsoft SQL Server: the PostgreSQL text with booleans as bits
 * (= 1, = 0), times in milliseconds turned into dates with DATEADD from 1970-01-01 (UTC), to_char
 * and HOUR as DATENAME and DATEPART, whole days of age as seconds / 86400 to GETUTCDATE(), and the
 * last year from DATEADD. The KPI counts and the ranges of hours are plain SQL.
 */
public class MSSQLDefaultReports extends PGSQLDefaultReports
{
	private static String toMSSQL(String sql)
	{
		// Order matters: the DATE_PART rule captures the FROM_UNIXTIME(...) call whole, and the
		// later rule then rewrites that call inside the DATEDIFF. For example, DATE_PART('day',
		// now() - FROM_UNIXTIME(c/1000)) becomes (DATEDIFF(second, DATEADD(second, CAST(c/1000 AS
		// INT), '1970-01-01'), GETUTCDATE()) / 86400). Arguments containing ')' are not matched by
		// [^)]*. The HOUR( replacement is literal and case-sensitive.
		return sql.replaceAll("(?i)=\\s*true\\b", "= 1").replaceAll("(?i)=\\s*false\\b", "= 0")
				.replaceAll("to_char\\((.*?),'YYYY'\\)", "DATENAME(year, $1)")
				.replaceAll("to_char\\((.*?),'Month'\\)", "DATENAME(month, $1)")
				.replace("HOUR(", "DATEPART(hour, ")
				.replace("CURRENT_DATE-INTERVAL '1 YEAR'", "DATEADD(year, -1, GETUTCDATE())")
				.replaceAll("DATE_PART\\('day', now\\(\\) - (FROM_UNIXTIME\\([^)]*\\))\\)", "(DATEDIFF(second, $1, GETUTCDATE()) / 86400)")
				.replaceAll("(?i)from_unixtime\\(([^)]*)\\)", "DATEADD(second, CAST($1 AS INT), '1970-01-01')");
	}

	@Override
	public String getKPIReportsOnGroupTechnicianAndPriority()
	{
		return toMSSQL(super.getKPIReportsOnGroupTechnicianAndPriority());
	}

	@Override
	public String getCountofRequestCreatedAndCompletedByYearAndMonth()
	{
		return toMSSQL(super.getCountofRequestCreatedAndCompletedByYearAndMonth());
	}

	@Override
	public String getRequestCreatedbyHour()
	{
		return toMSSQL(super.getRequestCreatedbyHour());
	}

	@Override
	public String getRequestCountinStatusByImpact()
	{
		return toMSSQL(super.getRequestCountinStatusByImpact());
	}

	@Override
	public String getPendingRequestAgeByGroup()
	{
		return toMSSQL(super.getPendingRequestAgeByGroup());
	}

	@Override
	public String getPendingRequestAgeByCategory()
	{
		return toMSSQL(super.getPendingRequestAgeByCategory());
	}

	@Override
	public String getPendingRequestAgeByTechnician()
	{
		return toMSSQL(super.getPendingRequestAgeByTechnician());
	}

	@Override
	public String getPendingRequestAgeByPriority()
	{
		return toMSSQL(super.getPendingRequestAgeByPriority());
	}
}

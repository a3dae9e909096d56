/*
 * Declares one getter for each canned report, each returning that report's complete SQL. The
 * PostgreSQL class supplies the base text, which the SQL Server and MySQL classes rewrite by text
 * substitution. Any caller works through this type and needs no knowledge of the database.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * The SQL text of the canned KPI and ageing reports in one database's dialect. The words fromDate
 * and toDate stand for the range's bounds (times in milliseconds), which DefaultReports puts in.
 */
public interface DefaultReportsInterface
{
	String getKPIReportsOnTechnician();

	String getKPIReportsOnGroupAndTechnician();

	String getKPIReportsOnGroupTechnicianAndPriority();

	String getCountofRequestCreatedAndCompletedByYearAndMonth();

	String getClosedWithinRangeByGroup();

	String getRequestCreatedbyHour();

	String getRequestCountinStatusByImpact();

	String getPendingRequestAgeByGroup();

	String getPendingRequestAgeByCategory();

	String getPendingRequestAgeByTechnician();

	String getPendingRequestAgeByPriority();
}

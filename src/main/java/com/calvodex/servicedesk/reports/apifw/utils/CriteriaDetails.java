/*
 * Plain holder for one report filter, filled by APIReportData.getCriteriaFrom. Its fields are
 * public and never validated.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

/** One filter of an API report: the field, its condition (name and ReportCriteria id), values and how it joins the others. */
public class CriteriaDetails
{
	public String columnName;
	public String criteriaName;
	public int criteriaID;
	/**
	 * A JSONArray of the filter's values, or null where none is stored.
	 */
	public Object value;
	public String matchType;
}

/*
 * A plain holder of public fields with no checks; columnID is a Long, while criteriaID is text.
 */
package com.adventnet.servicedesk.reports.utils;

/** One saved filter of a report as it is shown: column, condition, value and how it joins the others. */
public class CriteriaDetails
{
	public Long columnID;
	public String columnName;
	public String criteriaID;
	public String criteriaName;
	public String value;
	public String matchType;
}

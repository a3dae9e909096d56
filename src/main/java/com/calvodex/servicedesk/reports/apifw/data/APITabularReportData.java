/*
 * Fills a tabular report's config from its stored data: field lists for each use from getColumns,
 * summary flags from the "summary" properties and chart settings from the "chart" properties.
 * getFields turns ordered column rows into field names and returns null instead of an empty array,
 * so an unused list reaches the config as null. The five chart setters share one implementation,
 * so every chart type reads the same settings.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

/** Stored tabular reports: display, group, sort and summary columns, summary flags and chart settings. */
public class APITabularReportData extends APIReportData
{
	/**
	 * Shared stateless instance returned by getInstance.
	 */
	private static final APITabularReportData API_TABULAR_REPORT_DATA = new APITabularReportData();

	public static APITabularReportData getInstance()
	{
		return API_TABULAR_REPORT_DATA;
	}

	/** The fields of the use in their order; null where there are none. */
	private String[] getFields(Long reportId, String usage) throws Exception
	{
		ArrayList<Row> rows = getColumns(reportId, usage);
		// Each row gives its FIELD_NAME in position order; two display rows at positions 1 and 2
		// give a two-element array in that order.
		return rows.isEmpty() ? null : rows.stream().map(row -> row.getString("FIELD_NAME")).toArray(String[]::new);
	}

	public Object[] getDisplayColumns(Long reportId, boolean isAPI) throws Exception
	{
		return getFields(reportId, "display");
	}

	public Object getGroupColumn(Long reportId, boolean isAPI) throws Exception
	{
		String[] group = getFields(reportId, "group");
		// Only the first group column by position is returned; any further group rows are ignored.
		return group == null ? null : group[0];
	}

	public ArrayList<OrderDetails> getReportSortingInformation(Long reportId, boolean isAPI) throws Exception
	{
		ArrayList<OrderDetails> sort = new ArrayList<>();
		for (Row row : getColumns(reportId, "sort"))
		{
			sort.add(new OrderDetails(row.getString("FIELD_NAME"), row.getBoolean("IS_ASCENDING")));
		}
		// Returns null when there are no sort rows, following the same convention as getFields.
		return sort.isEmpty() ? null : sort;
	}

	public void setReportColsToTotal(Long reportId, APITabularReportConfig rc) throws Exception
	{
		// Each aggregate list is null where the report stores no column of that use, so the config
		// can tell "none" from an empty list.
		rc.setCntCols(getFields(reportId, "count"));
		rc.setSumCols(getFields(reportId, "sum"));
		rc.setMinCols(getFields(reportId, "min"));
		rc.setMaxCols(getFields(reportId, "max"));
		rc.setAvgCols(getFields(reportId, "avg"));
	}

	public void setReportSummaryDetails(Long reportId, APITabularReportConfig rc) throws Exception
	{
		Map<String, String> summary = getProperties(reportId, "summary");
		// Boolean.parseBoolean gives true only for "true", ignoring case. A missing or other value
		// gives false, so an unset flag turns that summary off.
		rc.setGroupBySummary(Boolean.parseBoolean(summary.get("groupBySummary")));
		rc.setPageSummary(Boolean.parseBoolean(summary.get("pageSummary")));
		rc.setReportSummary(Boolean.parseBoolean(summary.get("reportSummary")));
		rc.setSummaryOnly(Boolean.parseBoolean(summary.get("summaryOnly")));
	}

	public void setPieChartProperties(Long reportId, Long chartId, APITabularReportConfig rc) throws Exception
	{
		// The chart id is not passed on, so all chart types of one report share the single "chart"
		// category of settings.
		setChartProperties(reportId, rc);
	}

	public void setBarChartProperties(Long reportId, Long chartId, APITabularReportConfig rc) throws Exception
	{
		setChartProperties(reportId, rc);
	}

	public void setLineChartProperties(Long reportId, Long chartId, APITabularReportConfig rc) throws Exception
	{
		setChartProperties(reportId, rc);
	}

	public void setTimeChartProperties(Long reportId, Long chartId, APITabularReportConfig rc) throws Exception
	{
		setChartProperties(reportId, rc);
	}

	public void setAreaChartProperties(Long reportId, Long chartId, APITabularReportConfig rc) throws Exception
	{
		setChartProperties(reportId, rc);
	}

	/** The chart's settings (category chart: x_axis_column, y_axis_column, display_format as a number). */
	private void setChartProperties(Long reportId, APITabularReportConfig rc) throws Exception
	{
		// The settings are copied into an Object-valued map so display_format can be replaced by a
		// Long.
		HashMap<String, Object> properties = new HashMap<>(getProperties(reportId, "chart"));
		// display_format is stored as text and converted to a Long; the other entries stay
		// strings. A missing key is left absent, and non-numeric text throws
		// NumberFormatException.
		properties.computeIfPresent("display_format", (key, value) -> Long.valueOf(value.toString()));
		rc.setChartProperties(properties);
	}
}

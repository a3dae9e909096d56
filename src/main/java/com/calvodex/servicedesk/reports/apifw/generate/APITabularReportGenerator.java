/*
 * Fetches every record of a report's entity page by page through APIReportUtil.getResultMap and
 * aggregates the records for a chart widget. getChartForWidget loads the report's config, requests
 * only the x-axis field and the optional y-axis field, totals values per x label and stores the
 * series with its display settings on the request. getAllRows is also the record source for the
 * matrix generator.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

/** Charts of tabular API reports, from the records the v3 list of the report's entity gives. */
public class APITabularReportGenerator
{
	private static final APITabularReportGenerator API_TABULAR_REPORT_GENERATOR = new APITabularReportGenerator();
	/**
	 * Number of records asked for per request.
	 */
	private static final int PAGE_SIZE = 100;

	public static APITabularReportGenerator getInstance()
	{
		return API_TABULAR_REPORT_GENERATOR;
	}

	/** Every record of the report's entity that meets its filters, with the fields given, page by page. */
	List<JSONObject> getAllRows(APIReportConfig rc, ArrayList<String> fields, Long userId) throws Exception
	{
		List<JSONObject> rows = new ArrayList<>();
		boolean hasMoreRows = true;
		while (hasMoreRows)
		{
			// The start index is one-based and follows the count of rows already gathered, so
			// after two full pages the third request starts at 201. The result map holds the
			// page's records under key 1 and the more-rows flag under key 2.
			HashMap result = APIReportUtil.getInstance().getResultMap(fields, rc.getEntityName(), rc.getCriteriaList(), null, null, null, rows.size() + 1, PAGE_SIZE, userId);
			((JSONArray) result.get(1)).forEach(row -> rows.add((JSONObject) row));
			// The loop ends when the flag is false. A null flag would throw when it is unboxed.
			hasMoreRows = (Boolean) result.get(2);
		}
		return rows;
	}

	/**
	 * The chart of the report as widget data (request attribute "widgetData"): per value of the x-axis
	 * column, the number of records, or the sum of the y-axis column where the chart names one.
	 */
	public void getChartForWidget(Long reportId, HttpServletRequest request, Properties properties, long userId) throws Exception
	{
		APITabularReportConfig rc = (APITabularReportConfig) APIReportConfig.getInstance().getAPIReportConfig(reportId);
		Map<String, Object> chart = rc.getChartProperties();
		ColumnData xAxis = rc.getColumnDataFromId(rc.getEntityName(), (String) chart.get("x_axis_column"));
		// The y-axis is optional; without one the chart counts records.
		ColumnData yAxis = chart.get("y_axis_column") == null ? null : rc.getColumnDataFromId(rc.getEntityName(), (String) chart.get("y_axis_column"));
		ArrayList<String> fields = new ArrayList<>();
		fields.add(xAxis.COLUMN_ID);
		if (yAxis != null)
		{
			fields.add(yAxis.COLUMN_ID);
		}
		Map<String, Double> values = new LinkedHashMap<>();
		for (JSONObject row : getAllRows(rc, fields, userId))
		{
			Object y = yAxis == null ? null : APIReportUtil.getInstance().getFieldValue(yAxis, row, false, null);
			// Without a y-axis each record adds 1, so three records with x label High give High =
			// 3.0. With a y-axis the values are summed, a null y adds 0 and a non-number throws
			// ClassCastException. Records with a null x value are grouped under the label "null".
			values.merge(String.valueOf(APIReportUtil.getInstance().getFieldValue(xAxis, row, false, null)), yAxis == null ? 1 : y == null ? 0 : ((Number) y).doubleValue(), Double::sum);
		}
		JSONArray data = new JSONArray();
		values.forEach((label, value) -> data.put(new JSONObject().put("label", label).put("value", value)));
		// graphType is the chart type's name looked up by the config's chart id. A missing
		// WIDGET_WIDTH or WIDGET_HEIGHT leaves that key out, because JSONObject.put removes a key
		// when the value is null.
		request.setAttribute("widgetData", new JSONObject().put("isWidget", true).put("reportId", String.valueOf(reportId)).put("title", rc.getReportTitle())
				.put("graphType", ReportUtil.getInstance().getChartTypes(rc.getChartId()).get(rc.getChartId()))
				.put("width", properties.getProperty("WIDGET_WIDTH")).put("height", properties.getProperty("WIDGET_HEIGHT"))
				.put("xAxis", xAxis.DISPLAY_NAME).put("yAxis", yAxis == null ? "Count" : yAxis.DISPLAY_NAME).put("data", data));
	}
}

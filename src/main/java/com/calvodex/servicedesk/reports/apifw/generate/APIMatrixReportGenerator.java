/*
 * Builds a matrix report's cells in memory. It picks the row and column groups from the config,
 * drops those with an invalid column id, fetches every matching record through
 * APITabularReportGenerator.getAllRows and folds the count column's values into one
 * DoubleSummaryStatistics per row key and column key. getKey builds those keys from the group
 * values and formats dates by their grouping. getSummary then reduces each cell to the chosen
 * statistic, and the result is stored on the request as JSON.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

/**
 * Matrix API reports: the records grouped by their row groups (a simple matrix: the left column) and
 * column groups (the top column; dates by their date grouping, e.g. Year,Month), each cell the count,
 * sum, average, minimum or maximum of the count column.
 */
public class APIMatrixReportGenerator
{
	/**
	 * Shared stateless instance returned by getInstance.
	 */
	private static final APIMatrixReportGenerator API_MATRIX_REPORT_GENERATOR = new APIMatrixReportGenerator();

	public static APIMatrixReportGenerator getInstance()
	{
		return API_MATRIX_REPORT_GENERATOR;
	}

	/** Sets the request attribute "matrixData": {"summaryType", "isWidget", "cells": {row: {column: value}}}. */
	public void generateReport(APIReportConfig config, HttpServletRequest request, Properties properties, Long userId, boolean isWidget) throws Exception
	{
		APIMatrixReportConfig rc = (APIMatrixReportConfig) config;
		APIReportUtil util = APIReportUtil.getInstance();
		List<String[]> rowGroups = new ArrayList<>();
		List<String[]> columnGroups = new ArrayList<>();
		if (rc.isSimpleMatrix())
		{
			// Each group is a pair of column id and date grouping. The simple matrix has no date
			// grouping, so its dates fall back to Year,Month,Day in getKey.
			rowGroups.add(new String[] {rc.getLeftColumn(), null});
			columnGroups.add(new String[] {rc.getTopColumn(), null});
		}
		else
		{
			for (String group : new String[] {rc.getGroupBy1(), rc.getGroupBy2(), rc.getGroupBy3(), rc.getGroupBy4(), rc.getGroupBy5()})
			{
				rowGroups.add(new String[] {group, null});
			}
			columnGroups.add(new String[] {rc.getColumnGroup1(), rc.getColumnGroupBy1()});
			columnGroups.add(new String[] {rc.getColumnGroup2(), rc.getColumnGroupBy2()});
			columnGroups.add(new String[] {rc.getColumnGroup3(), rc.getColumnGroupBy3()});
			columnGroups.add(new String[] {rc.getColumnGroup4(), rc.getColumnGroupBy4()});
			columnGroups.add(new String[] {rc.getColumnGroup5(), rc.getColumnGroupBy5()});
		}
		// Groups whose column id isValidColumnId rejects are dropped, including empty advanced
		// slots. The keys then hold only the remaining groups' values, for example two values when
		// two of five row groups are set.
		rowGroups.removeIf(group -> !util.isValidColumnId(group[0]));
		columnGroups.removeIf(group -> !util.isValidColumnId(group[0]));
		ArrayList<String> fields = new ArrayList<>();
		rowGroups.forEach(group -> fields.add(group[0]));
		columnGroups.forEach(group -> fields.add(group[0]));
		// Without a valid count column every record adds 0. In that case only the count summary
		// carries information.
		ColumnData summaryColumn = util.isValidColumnId(rc.getCountColumn()) ? rc.getColumnDataFromId(rc.getEntityName(), rc.getCountColumn()) : null;
		if (summaryColumn != null)
		{
			fields.add(summaryColumn.COLUMN_ID);
		}
		Map<String, Map<String, DoubleSummaryStatistics>> cells = new LinkedHashMap<>();
		for (JSONObject row : APITabularReportGenerator.getInstance().getAllRows(rc, fields, userId))
		{
			Object value = summaryColumn == null ? null : util.getFieldValue(summaryColumn, row, false, null);
			// Cells are created the first time they are seen, and the LinkedHashMaps keep rows and
			// columns in the order the records arrive. A missing or non-numeric value adds 0 to
			// the sum, average, min and max but still raises the count.
			cells.computeIfAbsent(getKey(rc, rowGroups, row), key -> new LinkedHashMap<>()).computeIfAbsent(getKey(rc, columnGroups, row), key -> new DoubleSummaryStatistics())
					.accept(value instanceof Number ? ((Number) value).doubleValue() : 0);
		}
		JSONObject cellsJSON = new JSONObject();
		cells.forEach((rowKey, columns) -> {
			JSONObject rowJSON = new JSONObject();
			// Only row and column pairs that had at least one record get an entry. Missing pairs
			// are simply absent from the row's JSON.
			columns.forEach((columnKey, statistics) -> rowJSON.put(columnKey, getSummary(rc.getSummaryType(), statistics)));
			cellsJSON.put(rowKey, rowJSON);
		});
		request.setAttribute("matrixData", new JSONObject().put("summaryType", rc.getSummaryType()).put("isWidget", isWidget).put("cells", cellsJSON));
	}

	/** The record's values of the groups, joined by " / "; a date by its date grouping. */
	private String getKey(APIMatrixReportConfig rc, List<String[]> groups, JSONObject row) throws Exception
	{
		List<String> values = new ArrayList<>();
		for (String[] group : groups)
		{
			ColumnData column = rc.getColumnDataFromId(rc.getEntityName(), group[0]);
			Object value = APIReportUtil.getInstance().getFieldValue(column, row, false, null);
			if (value != null && "java.util.Date".equals(column.DATA_TYPE))
			{
				String pattern = group[1] == null ? "Year,Month,Day" : group[1];
				// Group tokens become date pattern letters, and commas become hyphens. For
				// example, "Year,Month" gives "yyyy-MM" and "Year,Week" gives "YYYY-'W'ww", which
				// uses the week-based year so a week that crosses a year end keeps one year. The
				// value must be epoch milliseconds as a Long, or the cast throws. Formatting uses
				// the JVM's default time zone and locale.
				value = new SimpleDateFormat(pattern.replace("Year", pattern.contains("Week") ? "YYYY" : "yyyy").replace("Month", "MM").replace("Week", "'W'ww").replace("Day", "dd").replace("Time", "HH:mm").replace(",", "-")).format(new Date((Long) value));
			}
			// A null value appears in the key as the text "null".
			values.add(String.valueOf(value));
		}
		// Row values Open and High give the key "Open / High", and no groups give an empty key.
		return String.join(" / ", values);
	}

	private double getSummary(String summaryType, DoubleSummaryStatistics statistics)
	{
		// Every cell holds at least one value, so Min and Max never return the infinities of empty
		// statistics. Any unrecognised type yields the record count, while a null summaryType
		// throws NullPointerException in the switch.
		switch (summaryType)
		{
			case "Sum": return statistics.getSum();
			case "Average": return statistics.getAverage();
			case "Min": return statistics.getMin();
			case "Max": return statistics.getMax();
			default: return statistics.getCount();
		}
	}
}

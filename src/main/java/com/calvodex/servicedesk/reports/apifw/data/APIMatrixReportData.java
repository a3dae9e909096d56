/*
 * Copies a stored matrix report's "matrix" settings into its config, as either the simple layout
 * or the advanced one with up to five row and five column groups. Both methods read the same
 * property category through APIReportData.getProperties and hand each value straight to a setter.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import java.util.Map;

import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;

/** Stored matrix reports: their settings (category matrix). */
public class APIMatrixReportData extends APIReportData
{
	/**
	 * Single shared instance returned by getInstance. It holds no per-report state, so all callers
	 * can use it.
	 */
	private static final APIMatrixReportData API_MATRIX_REPORT_DATA = new APIMatrixReportData();

	public static APIMatrixReportData getInstance()
	{
		return API_MATRIX_REPORT_DATA;
	}

	/** A simple matrix: left and top column, count column and summary type. */
	public void updateReportForm(Long reportId, APIMatrixReportConfig rc) throws Exception
	{
		// A key with no stored row is absent from the map, so the matching setter receives null.
		Map<String, String> matrix = getProperties(reportId, "matrix");
		rc.setLeftColumn(matrix.get("leftColumn"));
		rc.setTopColumn(matrix.get("topColumn"));
		rc.setCountColumn(matrix.get("countColumn"));
		rc.setSummaryType(matrix.get("summaryType"));
	}

	/** An advanced matrix: five row groups, five column groups with their date grouping, count column and summary type. */
	public void updateAdvancedReportForm(Long reportId, APIMatrixReportConfig rc) throws Exception
	{
		// The columnGroupByN values are date groupings such as Year,Month. The matrix generator
		// turns them into date patterns when it builds column keys.
		Map<String, String> matrix = getProperties(reportId, "matrix");
		rc.setGroupBy1(matrix.get("group1"));
		rc.setGroupBy2(matrix.get("group2"));
		rc.setGroupBy3(matrix.get("group3"));
		rc.setGroupBy4(matrix.get("group4"));
		rc.setGroupBy5(matrix.get("group5"));
		rc.setColumnGroup1(matrix.get("columnGroup1"));
		rc.setColumnGroupBy1(matrix.get("columnGroupBy1"));
		rc.setColumnGroup2(matrix.get("columnGroup2"));
		rc.setColumnGroupBy2(matrix.get("columnGroupBy2"));
		rc.setColumnGroup3(matrix.get("columnGroup3"));
		rc.setColumnGroupBy3(matrix.get("columnGroupBy3"));
		rc.setColumnGroup4(matrix.get("columnGroup4"));
		rc.setColumnGroupBy4(matrix.get("columnGroupBy4"));
		rc.setColumnGroup5(matrix.get("columnGroup5"));
		rc.setColumnGroupBy5(matrix.get("columnGroupBy5"));
		rc.setCountColumn(matrix.get("countColumn"));
		rc.setSummaryType(matrix.get("summaryType"));
	}
}

/*
 * Holds and converts the settings of a matrix report. There are two forms: simple (type id 3, with
 * a left and a top column) and advanced (type id 4, with up to five row groupings and five column
 * groupings, each column grouping carrying a date granularity); both also have a count column and
 * a summary type. The settings are filled from the designer form in setReportDetails, from stored
 * data in fetchAllData, or from JSON in parseJsonString, and they are written out by
 * getAsJSONObject. The last three of these branch on reportTypeId, so the id must be right before
 * they run. The remaining methods put column lists, date formats and the date-filter limit on the
 * request for the configuration and edit pages.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.servicedesk.reports.apifw.data.APIMatrixReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class APIMatrixReportConfig extends APIReportConfig {
	
	/**
	 * A lazily created shared instance returned by getInstance; it is built with the no-argument
	 * constructor, so its matrixType stays null.
	 */
	private static APIMatrixReportConfig apiMatrixReportConfig = null;
	private static final String MATRIX_REPORTS_STR = "Matrix Reports";
	private final Logger logger = Logger.getLogger(APIMatrixReportConfig.class.getName());
	
	private APIMatrixReportConfig(){
		
	}

	/**
	 * Type id 3 marks a simple matrix and any other id is treated as advanced; for example, 4
	 * gives matrixType "advanced".
	 */
	APIMatrixReportConfig(long reportTypeId) {
		super(reportTypeId);
		setReportType(MATRIX_REPORTS_STR);
		if (reportTypeId == 3) {
			matrixType = "simple";
		} else {
			matrixType = "advanced";
		}
	}

	public static APIMatrixReportConfig getInstance() {
		if (apiMatrixReportConfig == null) {
			apiMatrixReportConfig = new APIMatrixReportConfig();
		}
		return apiMatrixReportConfig;
	}
	
	/**
	 * Column groupings 1 to 5 pair a column (columnGroupN) with a date granularity
	 * (columnGroupByN), whose values are keys of getColumnDateFormats.
	 */
	public String columnGroup1 = null;
	public void setColumnGroup1(String columnGroup1) {
		this.columnGroup1 = columnGroup1;
	}
	public String getColumnGroup1() {
		return columnGroup1;
	}
	
	public String columnGroupBy1 = null;
	public void setColumnGroupBy1(String columnGroupBy1) {
		this.columnGroupBy1 = columnGroupBy1;
	}
	/**
	 * Null or "-1" (the "none" key in getColumnDateFormats) falls back to "Year,Month", and the
	 * same rule holds for groupings 2 to 5. Because getAsJSONObject writes the value after this
	 * fallback, advanced JSON never carries "-1".
	 */
	public String getColumnGroupBy1() {
		if (columnGroupBy1 == null || "-1".equals(columnGroupBy1)) {
			return "Year,Month";
		}
		return columnGroupBy1;
	}
	
	public String columnGroup2 = null;
	public void setColumnGroup2(String columnGroup2) {
		this.columnGroup2 = columnGroup2;
	}
	public String getColumnGroup2() {
		return columnGroup2;
	}
	
	public String columnGroupBy2 = null;
	public void setColumnGroupBy2(String columnGroupBy2) {
		this.columnGroupBy2 = columnGroupBy2;
	}
	public String getColumnGroupBy2() {
		if (columnGroupBy2 == null || "-1".equals(columnGroupBy2)) {
			return "Year,Month";
		}
		return columnGroupBy2;
	}
	
	public String columnGroup3 = null;
	public void setColumnGroup3(String columnGroup3) {
		this.columnGroup3 = columnGroup3;
	}
	public String getColumnGroup3() {
		return columnGroup3;
	}
	
	public String columnGroupBy3 = null;
	public void setColumnGroupBy3(String columnGroupBy3) {
		this.columnGroupBy3 = columnGroupBy3;
	}
	public String getColumnGroupBy3() {
		if (columnGroupBy3 == null || "-1".equals(columnGroupBy3)) {
			return "Year,Month";
		}
		return columnGroupBy3;
	}
	
	public String columnGroup4 = null;
	public void setColumnGroup4(String columnGroup4) {
		this.columnGroup4 = columnGroup4;
	}
	public String getColumnGroup4() {
		return columnGroup4;
	}
	
	public String columnGroupBy4 = null;
	public void setColumnGroupBy4(String columnGroupBy4) {
		this.columnGroupBy4 = columnGroupBy4;
	}
	public String getColumnGroupBy4() {
		if (columnGroupBy4 == null || "-1".equals(columnGroupBy4)) {
			return "Year,Month";
		}
		return columnGroupBy4;
	}
	
	public String columnGroup5 = null;
	public void setColumnGroup5(String columnGroup5) {
		this.columnGroup5 = columnGroup5;
	}
	public String getColumnGroup5() {
		return columnGroup5;
	}
	
	public String columnGroupBy5 = null;
	public void setColumnGroupBy5(String columnGroupBy5) {
		this.columnGroupBy5 = columnGroupBy5;
	}
	public String getColumnGroupBy5() {
		if (columnGroupBy5 == null || "-1".equals(columnGroupBy5)) {
			return "Year,Month";
		}
		return columnGroupBy5;
	}
	
	/**
	 * Row groupings 1 to 5 of the advanced matrix; setReportDetails sets levels 2 to 5 to null
	 * when they are not valid column ids.
	 */
	private String groupBy1 = null;
	public void setGroupBy1(String groupBy1) {
		this.groupBy1 = groupBy1;
	}
	public String getGroupBy1() {
		return groupBy1;
	}
	
	private String groupBy2 = null;
	public void setGroupBy2(String groupBy2) {
		this.groupBy2 = groupBy2;
	}
	public String getGroupBy2() {
		return groupBy2;
	}
	
	private String groupBy3 = null;
	public void setGroupBy3(String groupBy3) {
		this.groupBy3 = groupBy3;
	}
	public String getGroupBy3() {
		return groupBy3;
	}
	
	private String groupBy4 = null;
	public void setGroupBy4(String groupBy4) {
		this.groupBy4 = groupBy4;
	}
	public String getGroupBy4() {
		return groupBy4;
	}
	
	private String groupBy5 = null;
	public void setGroupBy5(String groupBy5) {
		this.groupBy5 = groupBy5;
	}
	public String getGroupBy5() {
		return groupBy5;
	}
	
	/**
	 * The column that is summarised; when the form has no valid one, setReportDetails derives it
	 * from the groupings or from the left column.
	 */
	private String countColumn = null;
	public void setCountColumn(String countColumn) {
		this.countColumn = countColumn;
	}
	public String getCountColumn() {
		return countColumn;
	}

	private String topColumn = null;
	public void setTopColumn(String topColumn) {
		this.topColumn = topColumn;
	}
	public String getTopColumn() {
		return topColumn;
	}

	private String leftColumn = null;
	public void setLeftColumn(String leftColumn) {
		this.leftColumn = leftColumn;
	}
	public String getLeftColumn() {
		return leftColumn;
	}
	/**
	 * Set only by the constructor that takes an id; setReportDetails changes reportTypeId without
	 * touching this field, and isSimpleMatrix reads reportTypeId instead.
	 */
	private String matrixType = null;
	public String getMatrixType() {
		return matrixType;
	}
	
	public boolean isSimpleMatrix() {
		return reportTypeId == 3l;
	}
	
	private String summaryType = null;
	public void setSummaryType(String summaryType) {
		this.summaryType = summaryType;
	}
	public String getSummaryType() {
		// An unset summary type means "Count".
		return summaryType == null ? "Count" : summaryType;
	}
	


	@Override
	public JSONObject getAsJSONObject() throws JSONException {
		JSONObject rc = super.getAsJSONObject();
		putInObject(rc, "reportType", getReportType());
		if (reportTypeId == 3) {
			putInObject(rc, "leftColumn", getLeftColumn());
			putInObject(rc, "topColumn", getTopColumn());
		} else {
			putInObject(rc, "group1", getGroupBy1());
			putInObject(rc, "group2", getGroupBy2());
			putInObject(rc, "group3", getGroupBy3());
			putInObject(rc, "group4", getGroupBy4());
			putInObject(rc, "group5", getGroupBy5());

			putInObject(rc, "columnGroup1", getColumnGroup1());
			putInObject(rc, "columnGroupBy1", getColumnGroupBy1());
			putInObject(rc, "columnGroup2", getColumnGroup2());
			putInObject(rc, "columnGroupBy2", getColumnGroupBy2());
			putInObject(rc, "columnGroup3", getColumnGroup3());
			putInObject(rc, "columnGroupBy3", getColumnGroupBy3());
			putInObject(rc, "columnGroup4", getColumnGroup4());
			putInObject(rc, "columnGroupBy4", getColumnGroupBy4());
			putInObject(rc, "columnGroup5", getColumnGroup5());
			putInObject(rc, "columnGroupBy5", getColumnGroupBy5());
		}

		putInObject(rc, "countColumn", getCountColumn());
		putInObject(rc, "summaryType", getSummaryType());
		return rc;
	}

	@Override
	public void parseJsonString(JSONObject rc) throws JSONException {
		// The simple/advanced branch uses reportTypeId as it stands after the base parse.
		// optString without a fallback gives an empty string for absent keys, and the group-by
		// getters do not treat an empty string as unset, so only reportType and summaryType stay
		// null when their keys are missing.
		super.parseJsonString(rc);
		setReportType(rc.optString("reportType", null));
		if (reportTypeId == 3) {
			setLeftColumn(rc.optString("leftColumn"));
			setTopColumn(rc.optString("topColumn"));
		} else {
			setGroupBy1(rc.optString("group1"));
			setGroupBy2(rc.optString("group2"));
			setGroupBy3(rc.optString("group3"));
			setGroupBy4(rc.optString("group4"));
			setGroupBy5(rc.optString("group5"));

			setColumnGroup1(rc.optString("columnGroup1"));
			setColumnGroupBy1(rc.optString("columnGroupBy1"));
			setColumnGroup2(rc.optString("columnGroup2"));
			setColumnGroupBy2(rc.optString("columnGroupBy2"));
			setColumnGroup3(rc.optString("columnGroup3"));
			setColumnGroupBy3(rc.optString("columnGroupBy3"));
			setColumnGroup4(rc.optString("columnGroup4"));
			setColumnGroupBy4(rc.optString("columnGroupBy4"));
			setColumnGroup5(rc.optString("columnGroup5"));
			setColumnGroupBy5(rc.optString("columnGroupBy5"));
		}

		setCountColumn(rc.optString("countColumn"));
		setSummaryType(rc.optString("summaryType", null));
	}

	@Override
	void fetchAllData() throws Exception {
		super.fetchAllData();
		
		APIMatrixReportData mData = APIMatrixReportData.getInstance();
		if (reportTypeId == 3) {
			mData.updateReportForm(getReportId(), this);
		} else {
			mData.updateAdvancedReportForm(getReportId(), this);
		}
	}

	@Override
	public void setReportDetails(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		super.setReportDetails(req, crf);
		
		setReportType(crf.getMatrixReportType());
		if ("advanced".equals(getReportType())) {
			setReportTypeId(4L);
			
			setColumnGroup1(crf.getMatrixGroupColumn1().toString());
			setColumnGroupBy1(crf.getMatrixColumnGroupBy1());
			setColumnGroup2(crf.getMatrixGroupColumn2().toString());
			setColumnGroupBy2(crf.getMatrixColumnGroupBy2());
			setColumnGroup3(crf.getMatrixGroupColumn3().toString());
			setColumnGroupBy3(crf.getMatrixColumnGroupBy3());
			setColumnGroup4(crf.getMatrixGroupColumn4().toString());
			setColumnGroupBy4(crf.getMatrixColumnGroupBy4());
			setColumnGroup5(crf.getMatrixGroupColumn5().toString());
			setColumnGroupBy5(crf.getMatrixColumnGroupBy5());

			setGroupBy1(crf.getMatrixGroup1().toString());
			setGroupBy2(crf.getMatrixGroup2().toString());
			setGroupBy3(crf.getMatrixGroup3().toString());
			setGroupBy4(crf.getMatrixGroup4().toString());
			setGroupBy5(crf.getMatrixGroup5().toString());
			// Without a valid chosen count column, the deepest valid row grouping becomes the
			// count column, and the form's summary type is forced to "Count". For example, groups
			// 10 and 12 with levels 3 to 5 invalid give count column 12; if no level is valid, the
			// count column keeps its previous value.
			if (!apiReportUtil.isValidColumnId(crf.getMatrixCountColumn())) {
				if (apiReportUtil.isValidColumnId(getGroupBy5())) {
					setCountColumn(getGroupBy5());
				} else if (apiReportUtil.isValidColumnId(getGroupBy4())) {
					setCountColumn(getGroupBy4());
				} else if (apiReportUtil.isValidColumnId(getGroupBy3())) {
					setCountColumn(getGroupBy3());
				} else if (apiReportUtil.isValidColumnId(getGroupBy2())) {
					setCountColumn(getGroupBy2());
				} else if (apiReportUtil.isValidColumnId(getGroupBy1())) {
					setCountColumn(getGroupBy1());
				}
				crf.setMatrixSummaryType("Count");
			} else {
				setCountColumn(crf.getMatrixCountColumn().toString());
			}
			// Read after the step above, so a derived count column always pairs with "Count".
			setSummaryType(crf.getMatrixSummaryType());
			// Levels 2 to 5 that are not valid column ids are cleared; level 1 is kept as given.
			if (!apiReportUtil.isValidColumnId(getGroupBy5())) {
				setGroupBy5(null);
			}
			if (!apiReportUtil.isValidColumnId(getGroupBy4())) {
				setGroupBy4(null);
			}
			if (!apiReportUtil.isValidColumnId(getGroupBy3())) {
				setGroupBy3(null);
			}
			if (!apiReportUtil.isValidColumnId(getGroupBy2())) {
				setGroupBy2(null);
			}
		} else {
			setReportTypeId(3L);
			setLeftColumn(crf.getSimpleLeftColumn().toString());
			setTopColumn(crf.getSimpleTopColumn().toString());
			// For a simple matrix without a valid count column, the left column is counted.
			if (apiReportUtil.isValidColumnId(crf.getSimpleMatrixCountColumn())) {
				setCountColumn(crf.getSimpleMatrixCountColumn().toString());
			} else {
				setCountColumn(getLeftColumn());
			}
			setSummaryType(crf.getSimpleMatrixSummaryType());
		}
	}
	
	/**
	 * Builds the simple-matrix configuration page from the type-3 config for this request and
	 * form. When the form carries a module id, its module, name, title and type are copied onto
	 * that config; otherwise the config's own module is used. The grouping, summary and date
	 * columns for the entity are then placed on the request.
	 */
	public void showReportConfigPage(HttpServletRequest req, CustomReportHandlerForm crf)
			throws Exception {
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, crf, 3);
		Long moduleId;
		if (crf.getModuleID() != null) {
			moduleId = crf.getModuleID();
			rc.setModuleId(moduleId);
			rc.setReportName(crf.getReportName());
			rc.setReportTitle(crf.getReportTitle());
			rc.setReportType(crf.getReportType());
			req.setAttribute("reportName", crf.getReportName());
		} else {
			moduleId = rc.getModuleId();
		}

		String entityName = rc.getEntityName();
		rc.setEntityName(entityName);

		req.setAttribute("group_columns", getGroupingColumn(entityName));
		req.setAttribute("summary_columns", apiReportUtil.getSummaryColumnsAsMap(null, moduleId, req.getLocale(), true));
		req.setAttribute("date_columns", getDateColumns(entityName));
	}
	
	/**
	 * LinkedHashMap keeps insertion order, so "-1" (none) is listed first; the keys are the values
	 * that the columnGroupBy fields hold.
	 */
	public HashMap getColumnDateFormats() throws Exception {
		HashMap formats = new LinkedHashMap();
		formats.put("-1", "common.none");
		formats.put("Year", "sdp.reports.customReport.year");
		formats.put("Month", "sdp.reports.customReport.month");
		formats.put("Day", "sdp.reports.customReport.day");
		formats.put("Week", "sdp.reports.customReport.week");
		formats.put("Time", "sdp.reports.customReport.time");
		formats.put("Year,Month", "sdp.reports.customReport.yearmonth");
		formats.put("Year,Month,Week", "reports.dateformat.yearmonthweek");
		formats.put("Year,Month,Day", "sdp.reports.customReport.yearmonthday");
		return formats;
	}
	
	/**
	 * Defaults to 30 days, and a configured value replaces the default. Any failure, including a
	 * non-numeric value, is logged at INFO and the default is kept.
	 */
	public Long getMaximumAllowedDateFilterDays() throws Exception {
		Long maxDays = 30L;
		try {
			String value = ReportDataUtil.getInstance().getReportConfigParamValue("Advanced_Matrix_Date_Filter", "Maximum_Allowed_Days");
			if (value != null) {
				maxDays = Long.parseLong(value);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "API Matrix Report :: Exception occurred while getting Maximum allowed days for date filter criteria", e);
		}
		return maxDays;
	}
	
	/**
	 * Advanced-matrix page: module_id is required and must be numeric. It sets the module and
	 * entity on the type-4 config and adds date formats and the date-filter limit beyond what the
	 * simple page provides.
	 */
	public void showAdvReportConfigPage(HttpServletRequest req) throws Exception {
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null, 4);
		Long moduleId = Long.parseLong(req.getParameter("module_id"));
		String entityName = apiReportUtil.getReportEntityName(moduleId);
		rc.setModuleId(moduleId);
		rc.setEntityName(entityName);
		
		req.setAttribute("group_columns", getGroupingColumn(entityName));
		req.setAttribute("summary_columns", apiReportUtil.getSummaryColumnsAsMap(null, moduleId, req.getLocale(), true));
		req.setAttribute("date_columns", getDateColumns(entityName));
		req.setAttribute("column_date_formats", getColumnDateFormats());
		req.setAttribute("max_date_filter_days", getMaximumAllowedDateFilterDays());
	}
	
	@Override
	public String editReport(HttpServletRequest req) throws Exception {
		req.setAttribute("date_columns", getDateColumns(getEntityName()));
		req.setAttribute("summary_columns", apiReportUtil.getSummaryColumnsAsMap(null, getModuleId(), req.getLocale(), true));
		req.setAttribute("group_columns", getGroupingColumn(getEntityName()));
		req.setAttribute("column_date_formats", getColumnDateFormats());
		req.setAttribute("max_date_filter_days", getMaximumAllowedDateFilterDays());
		
		return "show_matrix_page";
	}
}

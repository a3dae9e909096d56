/*
 * Holds the settings of a tabular API report: the displayed columns, one group-by column, the sort
 * keys, one column list per aggregate (count, sum, min, max, average), the summary flags and
 * optional chart properties. parseJsonString fills it from a JSON object, setReportDetails fills
 * it from a submitted form, and fetchAllData fills it from stored report data. getAsJSONObject
 * writes the same keys that parseJsonString reads back. The show*Page methods and editReport copy
 * parts of a config into request attributes for the next page.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class APITabularReportConfig extends APIReportConfig {
	/**
	 * Created on the first getInstance call and reused after that; it comes from the private
	 * no-argument constructor, so no report type label is set on it.
	 */
	private static APITabularReportConfig apiTabularReportConfig = null;

	private APITabularReportConfig() {
	}

	public static APITabularReportConfig getInstance() {
		if (apiTabularReportConfig == null) {
			apiTabularReportConfig = new APITabularReportConfig();
		}

		return apiTabularReportConfig;
	}

	/**
	 * The base class is built for the given type id first, and only then is the report type label
	 * applied.
	 */
	public APITabularReportConfig(long reportTypeId) {
		super(reportTypeId);
		this.setReportType("Tabular Reports");
	}

	private final Logger logger = Logger.getLogger(APITabularReportConfig.class.getName());
	/**
	 * Column id used for grouping rows; null means the report is not grouped.
	 */
	private String groupByColumn = null;

	public String getGroupByColumn() {
		return this.groupByColumn;
	}

	private void setGroupByColumn(String groupByColumn) {
		this.groupByColumn = groupByColumn;
	}

	/**
	 * Sort keys in priority order; null when none have been set.
	 */
	private ArrayList<OrderDetails> orderBy = null;

	public ArrayList<OrderDetails> getOrderByDetails() {
		return this.orderBy;
	}

	public void setOrderByDetails(ArrayList<OrderDetails> orderby) {
		this.orderBy = orderby;
	}

	/**
	 * Each aggregate array below holds the column ids to summarise with that function, and is null
	 * when that aggregate is not configured.
	 */
	private String[] cntCols = null;

	public String[] getCntCols() {
		return this.cntCols;
	}

	public void setCntCols(String[] cntCols) {
		this.cntCols = cntCols;
	}

	private String[] sumCols = null;

	public String[] getSumCols() {

		return this.sumCols;
	}

	public void setSumCols(String[] sumCols) {
		this.sumCols = sumCols;
	}

	private String[] avgCols = null;

	public String[] getAvgCols() {
		return this.avgCols;
	}

	public void setAvgCols(String[] avgCols) {
		this.avgCols = avgCols;
	}

	private String[] minCols = null;

	public String[] getMinCols() {
		return this.minCols;
	}

	public void setMinCols(String[] minCols) {
		this.minCols = minCols;
	}

	private String[] maxCols = null;

	public String[] getMaxCols() {
		return this.maxCols;
	}

	public void setMaxCols(String[] maxCols) {
		this.maxCols = maxCols;
	}

	/**
	 * Raw chart settings keyed by property name; a non-empty map is what marks the report as
	 * having a chart.
	 */
	private HashMap<String, Object> chartProperties = null;

	public HashMap<String, Object> getChartProperties() {
		return this.chartProperties;
	}

	public void setChartProperties(HashMap<String, Object> chartDetails) {
		this.chartProperties = chartDetails;
	}

	/**
	 * An empty map counts as no chart, so a chartProperties JSON object with no keys leaves the
	 * chart off.
	 */
	public boolean isChartAvailable() {
		boolean toRet = false;
		if (this.chartProperties != null && this.chartProperties.size() > 0) {
			toRet = true;
		}

		return toRet;
	}

	@Override
	public JSONObject getAsJSONObject() throws JSONException {
		// chartId and chartProperties are written only when isChartAvailable is true, so a chart
		// id with no properties is left out of the output.
		JSONObject rc = super.getAsJSONObject();
		putInObject(rc, "displayColumns", apiReportUtil.convertToStringArray(this.displayColumns));
		putInObject(rc, "groupByColumn", this.getGroupByColumn());
		putInObject(rc, "cntCols", apiReportUtil.convertToStringArray(this.cntCols));
		putInObject(rc, "sumCols", apiReportUtil.convertToStringArray(this.sumCols));
		putInObject(rc, "minCols", apiReportUtil.convertToStringArray(this.minCols));
		putInObject(rc, "maxCols", apiReportUtil.convertToStringArray(this.maxCols));
		putInObject(rc, "avgCols", apiReportUtil.convertToStringArray(this.avgCols));
		putInObject(rc, "groupBySummary", this.getGroupBySummary());
		putInObject(rc, "pageSummary", this.getPageSummary());
		putInObject(rc, "reportSummary", this.getReportSummary());
		putInObject(rc, "summaryOnly", this.getSummaryOnly());
		if (this.isChartAvailable()) {
			putInObject(rc, "chartId", this.getChartId());
			putInObject(rc, "chartProperties", this.getChartPropsAsJSONObject());
		}
		JSONArray orderByDetails = null;
		if (this.orderBy != null) {
			orderByDetails = new JSONArray();
			for (OrderDetails order : this.orderBy) {
				JSONObject orderByFieldDetails = new JSONObject();
				orderByFieldDetails.put("field", order.getColumnId());
				// Each entry must have a non-null ascending flag, because the flag is unboxed;
				// true becomes "asc" and anything else becomes "desc".
				orderByFieldDetails.put("order", order.isAscending().booleanValue() ? "asc" : "desc");
				orderByDetails.put(orderByFieldDetails);
			}
		}
		putInObject(rc, "orderBy", orderByDetails);

		return rc;
	}

	/**
	 * A null array returns null, so a missing key clears the matching field. Each element is
	 * stored with toString, so the number 42 becomes "42" and a JSON null becomes the text "null".
	 */
	private String[] getStringArrayFromJSON(JSONArray arr) throws JSONException {
		String[] toRet = null;
		if (arr != null) {
			toRet = new String[arr.length()];
			int toRetLength = toRet.length;
			for (int i = 0; i < toRetLength; i++) {
				toRet[i] = arr.get(i).toString();
			}
		}

		return toRet;
	}

	@Override
	public void parseJsonString(JSONObject rc) throws JSONException {
		super.parseJsonString(rc);
		setDisplayColumns(getStringArrayFromJSON(rc.optJSONArray("displayColumns")));
		// The null default keeps an absent key as no grouping rather than as an empty string.
		setGroupByColumn(rc.optString("groupByColumn", null));
		setCntCols(getStringArrayFromJSON(rc.optJSONArray("cntCols")));
		setSumCols(getStringArrayFromJSON(rc.optJSONArray("sumCols")));
		setMinCols(getStringArrayFromJSON(rc.optJSONArray("minCols")));
		setMaxCols(getStringArrayFromJSON(rc.optJSONArray("maxCols")));
		setAvgCols(getStringArrayFromJSON(rc.optJSONArray("avgCols")));
		this.setChartId(this.parseLong(rc.opt("chartId")));
		this.setEntityName(rc.optString("entity"));
		// These flags default to their current values, so a missing key keeps the earlier setting,
		// unlike the array fields, which are cleared to null.
		this.setGroupBySummary(rc.optBoolean("groupBySummary", this.groupBySummary));
		this.setPageSummary(rc.optBoolean("pageSummary", this.pageSummary));
		this.setReportSummary(rc.optBoolean("reportSummary", this.reportSummary));
		this.setSummaryOnly(rc.optBoolean("summaryOnly", this.getSummaryOnly()));
		if (rc.has("chartProperties")) {
			// getJSONObject throws JSONException when chartProperties is present but is not an
			// object.
			JSONObject chartObj = rc.getJSONObject("chartProperties");
			String[] cKeys = JSONObject.getNames(chartObj);
			this.chartProperties = new HashMap<>();
			// getNames returns null for an empty object
			if (cKeys != null) {
				for (String key : cKeys) {
					if ("display_format".equals(key)) {
						// display_format is stored as a long; optLong gives 0 for a value that is
						// not numeric.
						this.chartProperties.put(key, chartObj.optLong(key));
					} else {
						this.chartProperties.put(key, chartObj.opt(key));
					}
				}
			}

			// chartData travels as a string inside chartProperties (getChartPropsAsJSONObject
			// writes it that way), so here it is parsed back into a JSONObject; the string copy
			// also stays in the map.
			if (this.chartProperties.containsKey("chartData")) {
				setChartData(new JSONObject(this.chartProperties.get("chartData").toString()));
			}
		}
		JSONArray ord = rc.optJSONArray("orderBy");
		// The list is rebuilt only for a non-empty array; a missing or empty orderBy keeps the
		// earlier list. Invalid field ids are dropped, and for a repeated field only the first
		// entry is kept. Any order other than exactly "asc" means descending. For example
		// [{field:"5",order:"asc"},{field:"5",order:"desc"},{field:"7"}] gives 5 ascending and
		// then 7 descending, provided both ids are valid. If every entry is invalid, the result is
		// an empty list, not null.
		if (ord != null && ord.length() > 0) {
			this.orderBy = new ArrayList<>();
			ArrayList orderbyFields = new ArrayList();
			for (Object o : ord) {
				// Each element must be a JSON object, or the cast throws ClassCastException.
				if (this.apiReportUtil.isValidColumnId(((JSONObject) o).optString("field"))) {
					if (!orderbyFields.contains(((JSONObject) o).optString("field"))) {
						orderBy.add(new OrderDetails(((JSONObject) o).optString("field"),
								Boolean.valueOf("asc".equals(((JSONObject) o).optString("order")))));
						orderbyFields.add(((JSONObject) o).optString("field"));
					}
				}
			}
		}
	}

	private JSONObject getChartPropsAsJSONObject() {
		JSONObject obj = new JSONObject();
		if (this.chartProperties != null) {
			for (Object o : this.chartProperties.keySet()) {
				String key = o.toString();
				// The map's values are copied as they are, so a chartData entry held in the map is
				// written here first.
				putInObject(obj, key, this.chartProperties.get(key));
			}
		}
		// Written after the map entries, so the current chart data replaces any chartData value
		// copied from the map.
		if (this.getChartData() != null) {
			putInObject(obj, "chartData", this.getChartData().toString());
		}
		return obj;
	}

	private boolean groupBySummary = false;

	public void setGroupBySummary(boolean groupBySummary) {
		this.groupBySummary = groupBySummary;
	}

	public boolean getGroupBySummary() {
		return this.groupBySummary;
	}

	private boolean reportSummary = false;

	public void setReportSummary(boolean reportSummary) {
		this.reportSummary = reportSummary;
	}

	public boolean getReportSummary() {
		return this.reportSummary;
	}

	private boolean pageSummary = false;

	public void setPageSummary(boolean pageSummary) {
		this.pageSummary = pageSummary;
	}

	public boolean getPageSummary() {
		return this.pageSummary;
	}

	public void setDisplayColumns(ArrayList displayCols) {

		try {
			// A null or empty list leaves the current display columns unchanged.
			if (displayCols != null && displayCols.size() > 0) {
				String[] cols = new String[displayCols.size()];
				int i = 0;
				for (Iterator iterator = displayCols.iterator(); iterator.hasNext();) {
					String col = iterator.next().toString();
					cols[i++] = col;
				}
				// Assigned only after every element has been converted, so an exception part-way
				// through (for example a null element) leaves the earlier columns in place.
				super.displayColumns = cols;
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers are never told that the columns were
			// not set.
			this.logger.log(Level.INFO, "API Tabular Report :: Format Exception in arraylist to long array conversion ",
					e);
		}
	}

	public ArrayList<OrderDetails> getSortInformation() {
		// Pads the stored list to three entries with placeholder keys (column -1, ascending), one
		// per sort slot on the grouping page. For example, one real key gets two placeholders,
		// since the loop runs from size+1 to 3. A list that already has three or more keys is
		// returned as it is.
		int size = (orderBy == null) ? 0 : orderBy.size();
		if (size < 3) {
			if (orderBy == null) {
				// This changes the stored field, so after this call getAsJSONObject also writes
				// out the placeholders.
				orderBy = new ArrayList<>(size);
			}
			for (int i = size + 1; i <= 3; i++) {
				orderBy.add(new OrderDetails(Long.valueOf(-1), true));
			}
		}
		return orderBy;
	}

	/**
	 * Returns column id to display name for every non-partial column whose data type is
	 * java.lang.Long (case-insensitive), in the iteration order of the column-details map.
	 */
	public HashMap<String, String> getLongColumn(String entityName) throws Exception {
		HashMap<String, String> cols = new LinkedHashMap<>();

		HashMap<String, ColumnData> columnDetails = super.getColumnDetailsHash(entityName);
		for (Map.Entry<String, ColumnData> item : columnDetails.entrySet()) {
			ColumnData cData = item.getValue();

			// Partial fields are left out even when their type matches.
			if ("java.lang.Long".equalsIgnoreCase(cData.DATA_TYPE) && !cData.is_partial_field) {
				cols.put(cData.COLUMN_ID, cData.DISPLAY_NAME);
			}
		}
		return cols;
	}

	/**
	 * Each hyperlink URL names one column id between its first "{" and its first "}". When that
	 * column is displayed, the id is replaced with its display name and the braces are kept. For
	 * example ".../view?id={12}" with column 12 shown as "Request ID" becomes
	 * ".../view?id={Request ID}". The ColumnData objects in the given map are changed in place,
	 * and the same map is returned.
	 */
	public HashMap<String, ColumnData> updateUrlDetails(HashMap<String, ColumnData> columnDataHash, Long moduleId)
			throws Exception {
		HashMap<String, String> hyperLinkConf = ReportDataUtil.getInstance().getAPIHyperLinkConfiguration(moduleId);
		for (String column_name : hyperLinkConf.keySet()) {
			if (columnDataHash.containsKey(column_name)) {
				String url = hyperLinkConf.get(column_name);
				// The URL must contain "{" before "}", or substring throws.
				String column = url.substring(url.indexOf("{") + 1, url.indexOf("}"));
				// The display columns must be set, because Arrays.asList of a null array throws
				// NullPointerException.
				if (Arrays.asList(this.getDisplayColumns()).contains(column)) {
					url = url.substring(0, url.indexOf("{") + 1) + getDisplayName(column, this.getEntityName())
							+ url.substring(url.indexOf("}"));
					columnDataHash.get(column_name).URL = url;
				}
			}
		}
		return columnDataHash;
	}

	@Override
	public void setReportDetails(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {

		super.setReportDetails(req, crf);
		this.setDisplayColumns(apiReportUtil.convertToStringArray(crf.getDisplayColumnList()));

		// Report Grouping Details set
		if (req.getParameter("groupEnabled") != null) {
			this.groupByColumn = (crf.getGroupTabularColumn() == null) ? null : crf.getGroupTabularColumn().toString();
			// Up to three sort slots are read in order, and any slot with an invalid column id is
			// skipped, so the list has between zero and three keys.
			ArrayList<OrderDetails> orderBy = new ArrayList<>(3);
			if (apiReportUtil.isValidColumnId(crf.getOrderBy1())) {
				orderBy.add(new OrderDetails(crf.getOrderBy1(), crf.getOrderBy1_ascOrder()));
			}
			if (apiReportUtil.isValidColumnId(crf.getOrderBy2())) {
				orderBy.add(new OrderDetails(crf.getOrderBy2(), crf.getOrderBy2_ascOrder()));
			}
			if (apiReportUtil.isValidColumnId(crf.getOrderBy3())) {
				orderBy.add(new OrderDetails(crf.getOrderBy3(), crf.getOrderBy3_ascOrder()));
			}
			this.setOrderByDetails(orderBy);
		}
		// For Summary Columns Tab
		if (req.getParameter("summaryEnabled") != null) {
			this.setCntCols(apiReportUtil.convertToStringArray(crf.getCount()));
			this.setMaxCols(apiReportUtil.convertToStringArray(crf.getMax()));
			this.setMinCols(apiReportUtil.convertToStringArray(crf.getMin()));
			this.setSumCols(apiReportUtil.convertToStringArray(crf.getSum()));
			this.setAvgCols(apiReportUtil.convertToStringArray(crf.getAverage()));

			// A group summary needs both a valid group column and at least one aggregate list; a
			// report summary needs only the aggregate list.
			setGroupBySummary(apiReportUtil.isValidColumnId(crf.getGroupTabularColumn())
					&& (crf.getCount() != null || crf.getMin() != null || crf.getSum() != null
							|| crf.getAverage() != null || crf.getMax() != null));
			setReportSummary(crf.getCount() != null || crf.getMin() != null || crf.getSum() != null
					|| crf.getAverage() != null || crf.getMax() != null);
		}
	}

	@Override
	void fetchAllData() throws Exception {
		// The base details are loaded first; after that, every tabular setting is read for this
		// report id from APITabularReportData.
		super.fetchAllData();
		APITabularReportData tReportData = APITabularReportData.getInstance();
		Long reportId = this.getReportId();
		this.setDisplayColumns(
				apiReportUtil.convertToStringArray(tReportData.getDisplayColumns(reportId, true)));
		Object groupCol = tReportData.getGroupColumn(reportId, true);
		this.groupByColumn = (groupCol == null) ? null : groupCol.toString();
		this.setOrderByDetails(tReportData.getReportSortingInformation(reportId, true));
		// These two calls receive this config and set its fields directly.
		tReportData.setReportColsToTotal(reportId, this);
		tReportData.setReportSummaryDetails(reportId, this);
		// Chart properties are read only when a chart id is set.
		if (this.getChartId() != null) {
			this.getChartPropertiesFromDB();
		}
	}

	private void getChartPropertiesFromDB() throws Exception {
		Long chartId = this.getChartId();
		APITabularReportData tReportData = APITabularReportData.getInstance();
		// The chart families are tested in a fixed order and the first match wins. An id that
		// matches none leaves chartProperties unchanged.
		if (ReportUtil.getInstance().isSingleSeriesChart(chartId)) {
			tReportData.setPieChartProperties(getReportId(), chartId, this);
		} else if (ReportUtil.getInstance().isBarChartFamily(chartId)) {
			tReportData.setBarChartProperties(getReportId(), chartId, this);
		} else if (ReportUtil.getInstance().isMultiSeriesChart(chartId)) {
			tReportData.setLineChartProperties(getReportId(), chartId, this);
		} else if (ReportUtil.getInstance().isTimeSeriesChart(chartId)) {
			tReportData.setTimeChartProperties(getReportId(), chartId, this);
		} else if (ReportUtil.getInstance().isAreaChart(chartId)) {
			tReportData.setAreaChartProperties(getReportId(), chartId, this);
		}
	}

	public void showGroupColumnPage(HttpServletRequest req) throws Exception {
		// The returned config must be a tabular config, or the casts below throw
		// ClassCastException.
		APIReportConfig rc = getAPIReportConfig(req, null, -1);
		req.setAttribute("group_columns", getGroupingColumn(rc.getEntityName()));
		req.setAttribute("selectedGroupColumn", ((APITabularReportConfig) rc).getGroupByColumn());
		// The sort keys are padded to three by getSortInformation, one per sort slot.
		req.setAttribute("selectedSortColumns", ((APITabularReportConfig) rc).getSortInformation());
	}

	public void showSummaryColumnsPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {

		// The summary choices come from the display columns submitted with this request, not from
		// the ones stored in the config.
		String[] displayCols = req.getParameterValues("displayColumnList");

		APIReportConfig rc = getAPIReportConfig(req, crf, -1);
		req.setAttribute("cnt", apiReportUtil.convertToArrayList(((APITabularReportConfig) rc).getCntCols(), true));
		req.setAttribute("sum", apiReportUtil.convertToArrayList(((APITabularReportConfig) rc).getSumCols(), true));
		req.setAttribute("min", apiReportUtil.convertToArrayList(((APITabularReportConfig) rc).getMinCols(), true));
		req.setAttribute("max", apiReportUtil.convertToArrayList(((APITabularReportConfig) rc).getMaxCols(), true));
		req.setAttribute("avg", apiReportUtil.convertToArrayList(((APITabularReportConfig) rc).getAvgCols(), true));

		// An iterator is stored rather than a collection, so the page can go through it only once.
		req.setAttribute("summary_columns", getSummaryColumn(rc.getEntityName(), displayCols).iterator());
	}

	public void showGraphPage(HttpServletRequest req) throws Exception {
		APIReportConfig rc = getAPIReportConfig(req, null, -1);
		HashMap<String, String> groupingColumn = getGroupingColumn(rc.getEntityName());
		HashMap<String, String> dateColumn = getDateColumn(rc.getEntityName());
		HashMap<String, String> longColumn = getLongColumn(rc.getEntityName());
		req.setAttribute("columns", groupingColumn);
		req.setAttribute("date_columns", dateColumn);
		req.setAttribute("long_columns", longColumn);
		req.setAttribute("chartTypes", ReportUtil.getInstance().getChartTypes(null));
		// The saved chart properties are added only when loadGraphDetails is requested.
		if (req.getParameter("loadGraphDetails") != null) {
			req.setAttribute("chartProperties", ((APITabularReportConfig) rc).getChartProperties());
		}
	}

	@Override
	public String editReport(HttpServletRequest req) throws Exception {
		// Uses this instance's own entity and columns, not a config loaded from the request.
		String entityName = this.getEntityName();
		ArrayList<ColumnData> list = getColumnList(entityName);
		req.setAttribute("display_columns", list);
		// A LinkedHashMap keeps the selected columns in display order, each mapped to its display
		// name.
		HashMap hash = new LinkedHashMap<>();
		String[] selectedCols = this.getDisplayColumns();
		// The display columns must be set, or the loop throws NullPointerException.
		for (String cols : selectedCols) {
			hash.put(cols, getDisplayName(cols, entityName));
		}
		req.setAttribute("selected_columns", hash);
		return "show_input_page";
	}

}

/*
 * Reads a report's stored definition by report id: its details row, its filters, its columns of
 * one use and its settings of one category. Every lookup is keyed on the table's REPORTID column
 * through reportCriteria. The matrix and tabular subclasses build on getProperties and getColumns
 * to fill their configs. DBUtilities does the fetching, and the results are copied into plain maps
 * and lists for the callers.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;

/**
 * Stored API reports: CustomReport_Details, their filters (CustomReportFilterColumns), columns
 * (APIReportColumns, by use) and settings (APIReportProperties, by category).
 */
public class APIReportData
{
	/**
	 * Shared instance. The class keeps no per-report state, so one instance serves every report.
	 */
	private static final APIReportData API_REPORT_DATA = new APIReportData();

	public static APIReportData getInstance()
	{
		return API_REPORT_DATA;
	}

	/**
	 * Equality criteria on the given table's REPORTID column, used by every lookup in this class
	 * and its subclasses.
	 */
	protected Criteria reportCriteria(String tableName, Long reportId)
	{
		return new Criteria(Column.getColumn(tableName, "REPORTID"), reportId, QueryConstants.EQUAL);
	}

	/** The report's CustomReport_Details values by column name; null where there is no such report. */
	public HashMap<String, Object> getReportInformation(Long reportId) throws Exception
	{
		Row row = DBUtilities.getInstance().getRows("CustomReport_Details", reportCriteria("CustomReport_Details", reportId)).getRow("CustomReport_Details");
		// The row's values are copied into a new HashMap, so the caller can change the result
		// without touching the fetched row.
		return row == null ? null : new HashMap<>(row.getValues());
	}

	/** A query of the reports (CustomReport_Details) joined with their rows of the table by the column. */
	public SelectQueryImpl getBaseTableAsJoinInSQ(String tableName, String columnName)
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
		// It is an inner join, so reports with no matching row in the joined table drop out of the
		// query.
		query.addJoin(new Join("CustomReport_Details", tableName, new String[] {columnName}, new String[] {columnName}, Join.INNER_JOIN));
		return query;
	}

	/** The report's settings of the category, by name, as stored. */
	protected Map<String, String> getProperties(Long reportId, String category) throws Exception
	{
		// LinkedHashMap keeps the rows in the order the database returned them. A property stored
		// twice keeps its last value.
		Map<String, String> properties = new LinkedHashMap<>();
		Criteria criteria = reportCriteria("APIReportProperties", reportId).and(new Criteria(Column.getColumn("APIReportProperties", "CATEGORY"), category, QueryConstants.EQUAL));
		for (Iterator<Row> it = DBUtilities.getInstance().getRows("APIReportProperties", criteria).getRows("APIReportProperties"); it.hasNext();)
		{
			Row row = it.next();
			properties.put(row.getString("PROPERTY"), row.getString("VALUE"));
		}
		return properties;
	}

	/** The report's date filter (category datefilter) into the config. */
	public void setDateFilterData(Long reportId, APIReportConfig rc) throws Exception
	{
		Map<String, String> filter = getProperties(reportId, "datefilter");
		// The date filter is applied only when a column is stored; otherwise the config keeps
		// whatever date filter it already had. A missing dateFilterType becomes 0, and a
		// non-numeric one throws NumberFormatException.
		if (filter.get("dateFilterColumn") != null)
		{
			rc.setDateFilterColumn(filter.get("dateFilterColumn"));
			rc.setPreDateFilterType(filter.get("preDateFilterType"));
			rc.setDateFilterType(Integer.parseInt(filter.getOrDefault("dateFilterType", "0")));
			rc.setPreFromDate(filter.get("preFromDate"));
			rc.setPreToDate(filter.get("preToDate"));
		}
	}

	/** The report's filters in their order, each with its condition's name from ReportCriteria. */
	public ArrayList<CriteriaDetails> getCriteriaFrom(Long reportId, String entityName) throws Exception
	{
		ArrayList<CriteriaDetails> criteriaList = new ArrayList<>();
		// All condition names are loaded once and then looked up in memory for each filter,
		// instead of one query per filter.
		DataObject criteriaNames = DBUtilities.getInstance().getRows("ReportCriteria", null);
		Iterator<Row> it = DBUtilities.getInstance().getRows("CustomReportFilterColumns", reportCriteria("CustomReportFilterColumns", reportId)).getRows("CustomReportFilterColumns");
		while (it.hasNext())
		{
			Row row = it.next();
			CriteriaDetails cd = new CriteriaDetails();
			cd.columnName = row.getString("FIELD_NAME");
			cd.criteriaID = row.getLong("CRITERIA_ID").intValue();
			cd.criteriaName = (String) criteriaNames.getValue("ReportCriteria", "CRITERIA_NAME", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), row.getLong("CRITERIA_ID"), QueryConstants.EQUAL));
			String value = row.getString("VALUE");
			// The stored text becomes a JSONArray. Text starting with "[" is parsed as an array,
			// and any other text becomes a one-element array, so "Open" gives ["Open"]. A null
			// VALUE stays null, and text that starts with "[" but is not valid JSON throws.
			cd.value = value == null ? null : value.startsWith("[") ? new JSONArray(value) : new JSONArray().put(value);
			cd.matchType = row.getString("MATCH_TYPE");
			criteriaList.add(cd);
		}
		return criteriaList;
	}

	/** The report's fields of the use (display, group, sort, count, ...) in their order. */
	protected ArrayList<Row> getColumns(Long reportId, String usage) throws Exception
	{
		ArrayList<Row> columns = new ArrayList<>();
		Criteria criteria = reportCriteria("APIReportColumns", reportId).and(new Criteria(Column.getColumn("APIReportColumns", "USAGE"), usage, QueryConstants.EQUAL));
		DBUtilities.getInstance().getRows("APIReportColumns", criteria).getRows("APIReportColumns").forEachRemaining(columns::add);
		// Rows are ordered by POSITION whatever order the database returns them in, so positions
		// 3, 1, 2 come back as 1, 2, 3. Every row needs a POSITION value, because it is unboxed
		// for the comparison.
		columns.sort((a, b) -> Long.compare(a.getLong("POSITION"), b.getLong("POSITION")));
		return columns;
	}
}

/*
 * Base class for a report type's designer pages. Subclasses render the configuration page and the
 * edit page and share getDateColumns, which lists a module's date columns through ReportUtil.
 */
package com.calvodex.servicedesk.reports.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

/**
 * The designer pages of a report type over the columns of ReportColumnDetails (DATA_TYPE: 1
 * integer, 2 long, 3 double, 4 text, 5 boolean, 6 date, 7 time span, 9 memory, 10 long text).
 */
public abstract class ReportConfig
{
	/**
	 * Shared ReportUtil instance that subclasses use as well.
	 */
	protected ReportUtil reportUtil = ReportUtil.getInstance();

	public abstract void showReportConfigPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception;

	/** Fills the edit page of the designer's report; gives its forward name. */
	protected abstract String editReport(HttpServletRequest req, Locale locale, CoreReportDesigner crd) throws Exception;

	/** The module's date columns: column id to display name. */
	public HashMap<Long, String> getDateColumns(Long moduleId, Locale locale) throws Exception
	{
		// LinkedHashMap keeps the columns in the order the rows are returned, even though the
		// declared type is HashMap.
		HashMap<Long, String> columns = new LinkedHashMap<>();
		// Data type 6 selects the date columns from the module's display columns.
		Criteria dates = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 6L, QueryConstants.EQUAL);
		for (Iterator<Row> it = reportUtil.getAvailableModuleDisplayColumns(moduleId, locale).getRows("ReportColumnDetails", dates); it.hasNext();)
		{
			Row row = it.next();
			columns.put(row.getLong("COLUMN_ID"), row.getString("DISPLAY_NAME"));
		}
		return columns;
	}
}

/*
 * Supplies the column choices a matrix report's setup and edit pages need, stored as request
 * attributes for the page to read. Grouping and summary columns are chosen from the module's
 * ReportColumnDetails rows by their DATA_TYPE codes. The three page methods take the module id
 * from the form or from the per-user CoreReportDesigner and fill the same five attributes: group,
 * summary and date columns, date formats and the date filter day limit. They share one lazily
 * created instance and the inherited reportUtil.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class MatrixReportConfig extends ReportConfig {	
	private static MatrixReportConfig matrixReportConfig = null;

	protected MatrixReportConfig() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MatrixReportConfig getInstance(){
		if (matrixReportConfig == null) {
			matrixReportConfig = new MatrixReportConfig();
		}

		return matrixReportConfig;
	}


	/**
	 * Returns COLUMN_ID to DISPLAY_NAME for columns whose DATA_TYPE is 2, 3, 4, 5, 6 or 10, in the
	 * order the rows come back, because a LinkedHashMap keeps insertion order.
	 */
	public HashMap getGroupingColumns(Long moduleId,Locale locale) throws Exception{
		DataObject dObj = reportUtil.getAvailableModuleDisplayColumns(moduleId, locale,"group");
		HashMap<Long, String> cols = new LinkedHashMap<>();

		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 4L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 5L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 6L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 10L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 3L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 2L, 0);

		// Multi-select UDF columns cannot be used for grouping
		ArrayList subModuleIDs = reportUtil.getRequestUDFFieldsSubModuleIDs("multiselect",moduleId);
		// The type filter is ANDed with this SUBMODULE_ID condition built from the multi-select
		// sub-module ids, so a column must pass both.
		Criteria excludeMultiUDFCriteria = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subModuleIDs.toArray(),9);
		cri = cri.and(excludeMultiUDFCriteria);

		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		while(it.hasNext()){
			Row row = (Row)it.next();
			// If two rows share a COLUMN_ID, the later display name replaces the earlier one, and
			// the key keeps its first position.
			cols.put(row.getLong("COLUMN_ID"), row.getString("DISPLAY_NAME"));
		}

		return cols;
	}
	
	/**
	 * Returns an iterator over ReportColumnDetails rows with DATA_TYPE 1, 2, 3, 7 or 9; types 2
	 * and 3 also count as grouping types.
	 */
	public Iterator getSummaryColumns(String[] displayCols,Long moduleId,Locale locale) throws Exception{
		DataObject dObj = reportUtil.getAvailableModuleDisplayColumns(moduleId, locale);
		
		Criteria cri1 = null;
		// When displayCols is null, only the type filter applies. An empty array fails at index 0,
		// and a non-numeric id throws NumberFormatException.
		if(displayCols != null){
			
			cri1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(displayCols[0]), 0);
			int size = displayCols.length;
			for (int i = 1; i < size; i++) {
				cri1=cri1.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(displayCols[i]), 0);
			}
		}
		
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 1L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 2L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 3L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 7L, 0);
		cri=cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), 9L, 0);
		// Joining with AND keeps a listed id only if its type is also allowed. For example, ids
		// {12, 40} where only 12 has type 1 yields just row 12.
		if (cri1 != null)
			cri1=cri1.and(cri);
		else
			cri1 = cri;
		return dObj.getRows("ReportColumnDetails", cri1);
		
	}

	@Override
	public void showReportConfigPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf)
			throws Exception {
		CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
		Long moduleId = null;
		// A module id on the form takes precedence and is copied into the designer with the title
		// and type, so later requests that read the designer see it. Without one, the module
		// already stored in the designer is used.
		if(crf.getModuleID()!=null){
			moduleId= crf.getModuleID();
			crd.setModuleID(moduleId);
			crd.setReportName(crf.getReportTitle());
			crd.setReportTitle(crf.getReportTitle());
			crd.setReportType(crf.getReportType());
		}else{
			moduleId=crd.getModuleID();
		}
		req.setAttribute("group_columns",getGroupingColumns(moduleId,locale));
		// Summary columns come from APIReportUtil's map, not from this class's getSummaryColumns.
		req.setAttribute("summary_columns",APIReportUtil.getInstance().getSummaryColumnsAsMap(null,moduleId,locale, false));
		req.setAttribute("date_columns",getDateColumns(moduleId,locale));
		req.setAttribute("column_date_formats", APIMatrixReportConfig.getInstance().getColumnDateFormats());
		
		req.setAttribute("max_date_filter_days", APIMatrixReportConfig.getInstance().getMaximumAllowedDateFilterDays());
	}
	
	/**
	 * Fills the same five attributes as the setup page, but always uses the designer's stored
	 * module id.
	 */
	public void showMatrixReportPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
		CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
		Long moduleId = crd.getModuleID();
		req.setAttribute("group_columns",getGroupingColumns(moduleId,locale));
		req.setAttribute("date_columns",getDateColumns(moduleId,locale));
		req.setAttribute("summary_columns", APIReportUtil.getInstance().getSummaryColumnsAsMap(null, moduleId, locale,false));
		req.setAttribute("column_date_formats", APIMatrixReportConfig.getInstance().getColumnDateFormats());		
		req.setAttribute("max_date_filter_days", APIMatrixReportConfig.getInstance().getMaximumAllowedDateFilterDays());
	}

	@Override
	protected String editReport(HttpServletRequest req, Locale locale, CoreReportDesigner crd)throws Exception {
		req.setAttribute("date_columns",getDateColumns(crd.getModuleID(),locale));
		req.setAttribute("summary_columns",APIReportUtil.getInstance().getSummaryColumnsAsMap(null,crd.getModuleID(),locale, false));
		req.setAttribute("group_columns",getGroupingColumns(crd.getModuleID(),locale));
		req.setAttribute("column_date_formats", APIMatrixReportConfig.getInstance().getColumnDateFormats());
		
		req.setAttribute("max_date_filter_days", APIMatrixReportConfig.getInstance().getMaximumAllowedDateFilterDays());
		// Returns the view key for the matrix page, after filling the same attributes for the
		// designer's module.
		return "show_matrix_page";
	}
}

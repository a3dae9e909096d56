/*
 * Holds the values that one designer request carries, as plain bean properties on top of
 * ActionForm. Every field starts null, and each get/set pair copies the reference with no check,
 * default or conversion, so validation falls to the readers. ReportRequestHandler reads the module
 * id to choose between the API and ReportColumnDetails matrix pages, and it passes the whole form
 * on to the config and home methods it calls.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form of the custom-report designer pages: module, name and title, date filter, the tabular
 * report's display, group, sort and summary columns, and the simple and advanced matrix settings.
 */
public class CustomReportHandlerForm extends ActionForm
{
	/**
	 * A null id, or one the API does not support, leaves the API decision in ReportRequestHandler
	 * to the request alone.
	 */
	private Long moduleID;
	private String reportName;
	private String reportTitle;
	/**
	 * ReportUtil.getReportTypeId counts only the exact text "Matrix Reports" as a matrix; any
	 * other value, null included, means tabular (1).
	 */
	private String reportType;
	private String dateFilterColumn;
	private String dateFilterType;
	/**
	 * These date values are kept as unparsed text, so any date format check is up to the code that
	 * reads them.
	 */
	private String preDateFilterType;
	private String preFromDate;
	private String preToDate;
	private String groupTabularColumn;
	/**
	 * Three sort levels, each a column name with its own direction flag below; the numbering is
	 * fixed, so a fourth level needs new fields and accessors.
	 */
	private String orderBy1;
	private String orderBy2;
	private String orderBy3;
	/**
	 * A boxed Boolean, so a direction never set stays null rather than false; unboxing that null
	 * into a boolean throws NullPointerException.
	 */
	private Boolean orderBy1_ascOrder;
	private Boolean orderBy2_ascOrder;
	private Boolean orderBy3_ascOrder;
	/**
	 * The arrays are stored and returned as the same instances, not copies, so a change made
	 * through either side is seen by every reader of the form.
	 */
	private String[] displayColumnList;
	/**
	 * One array per summary function; nothing here ties their lengths to each other or to the
	 * display columns.
	 */
	private String[] count;
	private String[] sum;
	private String[] min;
	private String[] max;
	private String[] average;
	/**
	 * getReportTypeId maps "advanced" to 4 and any other value, null included, to 3, and it reads
	 * this value only when the report type is "Matrix Reports".
	 */
	private String matrixReportType;
	private String matrixCountColumn;
	private String matrixSummaryType;
	/**
	 * Five numbered slots, repeated in three sets (group, group column, column group-by); the sets
	 * share the numbers 1 to 5, but nothing here checks that a slot filled in one set is filled in
	 * the others.
	 */
	private String matrixGroup1;
	private String matrixGroup2;
	private String matrixGroup3;
	private String matrixGroup4;
	private String matrixGroup5;
	private String matrixGroupColumn1;
	private String matrixGroupColumn2;
	private String matrixGroupColumn3;
	private String matrixGroupColumn4;
	private String matrixGroupColumn5;
	private String matrixColumnGroupBy1;
	private String matrixColumnGroupBy2;
	private String matrixColumnGroupBy3;
	private String matrixColumnGroupBy4;
	private String matrixColumnGroupBy5;
	/**
	 * Simple matrix settings; these fields are separate from the matrix group slots, so setting
	 * one kind leaves the other untouched.
	 */
	private String simpleLeftColumn;
	private String simpleTopColumn;
	private String simpleMatrixCountColumn;
	private String simpleMatrixSummaryType;

	/**
	 * ReportRequestHandler reads this after a null check on the form and asks APIReportUtil
	 * whether the module is API-supported.
	 */
	public Long getModuleID()
	{
		return moduleID;
	}

	/**
	 * Replacing the id after handleRequest has begun does not change that request's API choice,
	 * which is computed once at its start.
	 */
	public void setModuleID(Long moduleID)
	{
		this.moduleID = moduleID;
	}

	public String getReportName()
	{
		return reportName;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	public String getReportTitle()
	{
		return reportTitle;
	}

	public void setReportTitle(String reportTitle)
	{
		this.reportTitle = reportTitle;
	}

	public String getReportType()
	{
		return reportType;
	}

	public void setReportType(String reportType)
	{
		this.reportType = reportType;
	}

	public String getDateFilterColumn()
	{
		return dateFilterColumn;
	}

	public void setDateFilterColumn(String dateFilterColumn)
	{
		this.dateFilterColumn = dateFilterColumn;
	}

	public String getDateFilterType()
	{
		return dateFilterType;
	}

	public void setDateFilterType(String dateFilterType)
	{
		this.dateFilterType = dateFilterType;
	}

	public String getPreDateFilterType()
	{
		return preDateFilterType;
	}

	public void setPreDateFilterType(String preDateFilterType)
	{
		this.preDateFilterType = preDateFilterType;
	}

	public String getPreFromDate()
	{
		return preFromDate;
	}

	public void setPreFromDate(String preFromDate)
	{
		this.preFromDate = preFromDate;
	}

	public String getPreToDate()
	{
		return preToDate;
	}

	public void setPreToDate(String preToDate)
	{
		this.preToDate = preToDate;
	}

	public String getGroupTabularColumn()
	{
		return groupTabularColumn;
	}

	public void setGroupTabularColumn(String groupTabularColumn)
	{
		this.groupTabularColumn = groupTabularColumn;
	}

	public String getOrderBy1()
	{
		return orderBy1;
	}

	public void setOrderBy1(String orderBy1)
	{
		this.orderBy1 = orderBy1;
	}

	public String getOrderBy2()
	{
		return orderBy2;
	}

	public void setOrderBy2(String orderBy2)
	{
		this.orderBy2 = orderBy2;
	}

	public String getOrderBy3()
	{
		return orderBy3;
	}

	public void setOrderBy3(String orderBy3)
	{
		this.orderBy3 = orderBy3;
	}

	/**
	 * May return null; callers that need a boolean must decide what null means before unboxing.
	 */
	public Boolean getOrderBy1_ascOrder()
	{
		return orderBy1_ascOrder;
	}

	public void setOrderBy1_ascOrder(Boolean orderBy1_ascOrder)
	{
		this.orderBy1_ascOrder = orderBy1_ascOrder;
	}

	public Boolean getOrderBy2_ascOrder()
	{
		return orderBy2_ascOrder;
	}

	public void setOrderBy2_ascOrder(Boolean orderBy2_ascOrder)
	{
		this.orderBy2_ascOrder = orderBy2_ascOrder;
	}

	public Boolean getOrderBy3_ascOrder()
	{
		return orderBy3_ascOrder;
	}

	public void setOrderBy3_ascOrder(Boolean orderBy3_ascOrder)
	{
		this.orderBy3_ascOrder = orderBy3_ascOrder;
	}

	/**
	 * Returns the stored array itself, or null when it was never set; a zero-length array and null
	 * are distinct.
	 */
	public String[] getDisplayColumnList()
	{
		return displayColumnList;
	}

	public void setDisplayColumnList(String[] displayColumnList)
	{
		this.displayColumnList = displayColumnList;
	}

	/**
	 * Same sharing as the display list: the caller gets the form's own array.
	 */
	public String[] getCount()
	{
		return count;
	}

	public void setCount(String[] count)
	{
		this.count = count;
	}

	public String[] getSum()
	{
		return sum;
	}

	public void setSum(String[] sum)
	{
		this.sum = sum;
	}

	public String[] getMin()
	{
		return min;
	}

	public void setMin(String[] min)
	{
		this.min = min;
	}

	public String[] getMax()
	{
		return max;
	}

	public void setMax(String[] max)
	{
		this.max = max;
	}

	public String[] getAverage()
	{
		return average;
	}

	public void setAverage(String[] average)
	{
		this.average = average;
	}

	public String getMatrixReportType()
	{
		return matrixReportType;
	}

	public void setMatrixReportType(String matrixReportType)
	{
		this.matrixReportType = matrixReportType;
	}

	public String getMatrixCountColumn()
	{
		return matrixCountColumn;
	}

	public void setMatrixCountColumn(String matrixCountColumn)
	{
		this.matrixCountColumn = matrixCountColumn;
	}

	public String getMatrixSummaryType()
	{
		return matrixSummaryType;
	}

	public void setMatrixSummaryType(String matrixSummaryType)
	{
		this.matrixSummaryType = matrixSummaryType;
	}

	public String getMatrixGroup1()
	{
		return matrixGroup1;
	}

	public void setMatrixGroup1(String matrixGroup1)
	{
		this.matrixGroup1 = matrixGroup1;
	}

	public String getMatrixGroup2()
	{
		return matrixGroup2;
	}

	public void setMatrixGroup2(String matrixGroup2)
	{
		this.matrixGroup2 = matrixGroup2;
	}

	public String getMatrixGroup3()
	{
		return matrixGroup3;
	}

	public void setMatrixGroup3(String matrixGroup3)
	{
		this.matrixGroup3 = matrixGroup3;
	}

	public String getMatrixGroup4()
	{
		return matrixGroup4;
	}

	public void setMatrixGroup4(String matrixGroup4)
	{
		this.matrixGroup4 = matrixGroup4;
	}

	public String getMatrixGroup5()
	{
		return matrixGroup5;
	}

	public void setMatrixGroup5(String matrixGroup5)
	{
		this.matrixGroup5 = matrixGroup5;
	}

	public String getMatrixGroupColumn1()
	{
		return matrixGroupColumn1;
	}

	public void setMatrixGroupColumn1(String matrixGroupColumn1)
	{
		this.matrixGroupColumn1 = matrixGroupColumn1;
	}

	public String getMatrixGroupColumn2()
	{
		return matrixGroupColumn2;
	}

	public void setMatrixGroupColumn2(String matrixGroupColumn2)
	{
		this.matrixGroupColumn2 = matrixGroupColumn2;
	}

	public String getMatrixGroupColumn3()
	{
		return matrixGroupColumn3;
	}

	public void setMatrixGroupColumn3(String matrixGroupColumn3)
	{
		this.matrixGroupColumn3 = matrixGroupColumn3;
	}

	public String getMatrixGroupColumn4()
	{
		return matrixGroupColumn4;
	}

	public void setMatrixGroupColumn4(String matrixGroupColumn4)
	{
		this.matrixGroupColumn4 = matrixGroupColumn4;
	}

	public String getMatrixGroupColumn5()
	{
		return matrixGroupColumn5;
	}

	public void setMatrixGroupColumn5(String matrixGroupColumn5)
	{
		this.matrixGroupColumn5 = matrixGroupColumn5;
	}

	public String getMatrixColumnGroupBy1()
	{
		return matrixColumnGroupBy1;
	}

	public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1)
	{
		this.matrixColumnGroupBy1 = matrixColumnGroupBy1;
	}

	public String getMatrixColumnGroupBy2()
	{
		return matrixColumnGroupBy2;
	}

	public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2)
	{
		this.matrixColumnGroupBy2 = matrixColumnGroupBy2;
	}

	public String getMatrixColumnGroupBy3()
	{
		return matrixColumnGroupBy3;
	}

	public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3)
	{
		this.matrixColumnGroupBy3 = matrixColumnGroupBy3;
	}

	public String getMatrixColumnGroupBy4()
	{
		return matrixColumnGroupBy4;
	}

	public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4)
	{
		this.matrixColumnGroupBy4 = matrixColumnGroupBy4;
	}

	public String getMatrixColumnGroupBy5()
	{
		return matrixColumnGroupBy5;
	}

	public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5)
	{
		this.matrixColumnGroupBy5 = matrixColumnGroupBy5;
	}

	public String getSimpleLeftColumn()
	{
		return simpleLeftColumn;
	}

	public void setSimpleLeftColumn(String simpleLeftColumn)
	{
		this.simpleLeftColumn = simpleLeftColumn;
	}

	public String getSimpleTopColumn()
	{
		return simpleTopColumn;
	}

	public void setSimpleTopColumn(String simpleTopColumn)
	{
		this.simpleTopColumn = simpleTopColumn;
	}

	public String getSimpleMatrixCountColumn()
	{
		return simpleMatrixCountColumn;
	}

	public void setSimpleMatrixCountColumn(String simpleMatrixCountColumn)
	{
		this.simpleMatrixCountColumn = simpleMatrixCountColumn;
	}

	public String getSimpleMatrixSummaryType()
	{
		return simpleMatrixSummaryType;
	}

	public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType)
	{
		this.simpleMatrixSummaryType = simpleMatrixSummaryType;
	}
}

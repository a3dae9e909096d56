/*
 * Form bean that carries a dashboard widget's report id as the submitted text.
 */
package com.calvodex.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The form of a dashboard report widget: its report. */
public class ReportWidgetForm extends ActionForm
{
	private String reportId;

	public String getReportId()
	{
		return reportId;
	}

	public void setReportId(String reportId)
	{
		this.reportId = reportId;
	}
}

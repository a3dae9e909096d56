package com.adventnet.servicedesk.reports.action;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;

/**
 * The report designer pages, by the handler's module parameter: fills the page's request attributes
 * and gives its forward name, or null for a module it does not know. Modules read through the v3 API
 * get the apifw configs; the matrix page of other modules reads ReportColumnDetails.
 */
public class ReportRequestHandler
{
	public String handleRequest(String module, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd) throws Exception
	{
		APIReportUtil apiReportUtil = APIReportUtil.getInstance();
		boolean isAPI = apiReportUtil.isAPISupported(req) || crf != null && crf.getModuleID() != null && apiReportUtil.isAPISupported(crf.getModuleID());
		if (module == null)
		{
			return null;
		}
		switch (module)
		{
			case "showDisplayColumns":
				APIReportConfig.getInstance().showDisplayColumns(userId, req, crf);
				return "show_input_page";
			case "showGroupColumns":
				APITabularReportConfig.getInstance().showGroupColumnPage(req);
				return "show_group_page";
			case "showSummaryColumns":
				APITabularReportConfig.getInstance().showSummaryColumnsPage(req, crf);
				return "show_summary_page";
			case "showGraph":
				APITabularReportConfig.getInstance().showGraphPage(req);
				return "show_graph_page";
			case "showFilter":
				APIReportConfig.getInstance().showCustomFilterPage(req);
				return "show_filter_page";
			case "showMatrix":
				if (isAPI)
				{
					APIMatrixReportConfig.getInstance().showReportConfigPage(req, crf);
				}
				else
				{
					MatrixReportConfig.getInstance().showReportConfigPage(userId, req, locale, crf);
				}
				return "show_matrix_page";
			case "showAdvancedMatrix":
				APIMatrixReportConfig.getInstance().showAdvReportConfigPage(req);
				return "show_matrix_page";
			case "editReport":
				return APIReportConfig.getInstance().editReport(req);
			case "makeAsWidget":
			case "updateWidgetSettings":
			case "addChartAsWidget":
				req.setAttribute("widgetModule", module);
				return "show_widget_page";
			default:
				return null;
		}
	}
}

/*
 * Maps one designer request to a page by its module string. In the page cases, a config, home or
 * data singleton puts the page data on the request, and the method returns the forward name. The
 * response cases write the reply first and return "". isAPI is worked out before any module check
 * but is read only by the showMatrix case. A null module and an unrecognised one both give null.
 */
package com.adventnet.servicedesk.reports.action;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.home.ReportHome;

/**
 * The report designer pages, by the handler's module parameter: fills the page's request attributes
 * and gives its forward name, or null for a module it does not know. Modules read through the v3 API
 * get the apifw configs; the matrix page of other modules reads ReportColumnDetails. The report main
 * page lists the user's folders and reports in the user's order (ReportHome); the duplicate page
 * proposes a copy name of the report_id's report; saving and duplicating a report (ReportData), the
 * folder JSON and the module list answer with their text themselves, and so forward nowhere ("").
 */
public class ReportRequestHandler
{
	public String handleRequest(String module, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd) throws Exception
	{
		APIReportUtil apiReportUtil = APIReportUtil.getInstance();
		// && binds tighter than ||, so the request's own API flag is tried first, and the form's
		// module id is asked only when the form and its id are non-null; e.g. a null form with an
		// unsupported request gives false.
		boolean isAPI = apiReportUtil.isAPISupported(req) || crf != null && crf.getModuleID() != null && apiReportUtil.isAPISupported(crf.getModuleID());
		if (module == null)
		{
			return null;
		}
		// A String switch matches exact case, so "showmatrix" falls to the default.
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
				// API modules get the apifw matrix config; the others get MatrixReportConfig,
				// which also needs the user and locale. Both end on the same page.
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
				// The forward name is whatever editReport returns, so this case has no fixed page.
				return APIReportConfig.getInstance().editReport(req);
			case "showReportMainPage":
				ReportHome.getInstance().showReportMainPage(req, crf, userId);
				return "show_report_home";
			case "manageFolders":
				// The JSON goes straight into the response body; "" tells the caller that no page
				// forward follows.
				res.setContentType("application/json");
				res.getWriter().print(ReportHome.getInstance().getManageFolderJSON(userId));
				return "";
			case "getAvailableModules":
				ReportHome.getInstance().setAvailableReportModules(res, req);
				return "";
			case "showReportSavePage":
				ReportData.getInstance().showReportSavePage(userId);
				return "show_save_page";
			case "showDuplicateReportPage":
				// Loads the report_id's report into the user's designer first, then builds the
				// duplicate page; a missing or non-numeric report_id makes Long.valueOf throw
				// NumberFormatException.
				ReportUtil.getInstance().getDesignerObject(userId, req).fetchAllData(Long.valueOf(req.getParameter("report_id")), locale);
				ReportData.getInstance().showDuplicateReportPage(req, userId);
				return "show_save_page";
			case "saveReport":
				ReportData.getInstance().saveReport(userId, req, res);
				return "";
			case "createDuplicateReport":
				ReportData.getInstance().createDuplicateReport(req, res, userId);
				return "";
			// Three widget actions share one page; the module name goes on the request as
			// widgetModule so the page can tell them apart.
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

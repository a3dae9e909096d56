/*
 * Serves a dashboard widget request for one saved report. It resolves the user's report designer,
 * looks up the widget's type in the cached widget configuration, and fills request attributes and
 * a Properties set with size and report settings. It then renders the report as a chart or a
 * matrix, through the API generators when the report's module is API-supported and through the
 * designer object otherwise. Per-user report properties are cleared at the start, and the widget
 * site id is reset after generation. For chart widgets requested with isWidget=true, the chart
 * JSON is written straight to the response instead of forwarding to the showWidget view.
 */
package com.calvodex.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.form.ReportWidgetForm;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GenerateReportWidgetAction {
	private static Logger logger = Logger.getLogger(GenerateReportWidgetAction.class.getName());

	/**
	 * Synchronized on this action object, so calls on one instance run one at a time while the
	 * per-user report properties held by ReportUtil are cleared, set and read.
	 */
	public synchronized ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,
			HttpServletResponse response)  throws Exception{
			response.setCharacterEncoding("UTF-8");
			ReportWidgetForm chartForm = (ReportWidgetForm) form;
			String report_id = chartForm.getReportId();
			String forwardTo = "showWidget";
			long userId = ServiceDeskUtil.getInstance().getUserId();
			ReportUtil rutil = ReportUtil.getInstance();
			// Removes report properties left over for this user before the new ones below are set.
			rutil.clearUserProperties(userId);
			CoreReportDesigner crd = null;
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				crd = ReportUtil.getInstance().getDesignerObject(userId,request);
			}
			else{
				crd = DesignerObject.getDesignerObject(userId);
			}
			// widget_id must be present and numeric; otherwise parsing throws before anything is
			// rendered.
			Long widgetId = new Long(request.getParameter("widget_id"));
			DataObject widgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
			// comparator 0: equality match on the widget id
			Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets","WIDGETID"), widgetId, 0);
			Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);
			String reportType = null;
			// A widget id not found in the cache leaves reportType null, so neither the chart nor
			// the matrix branch runs and the plain showWidget forward is returned.
			if(widgetRow!= null){
				reportType = (String)widgetRow.get("TYPE");
			}
			// report_id is required from this point: a missing or non-numeric value throws here.
			rutil.setUserReportProperties(userId+"_reportId", Long.valueOf(request.getParameter("report_id")));
			Properties prop = rutil.getProperties(request);
			rutil.showUserReportProperties();
			// Both dimensions must be given to be used; if either is missing, the default of 350 x
			// 225 is applied to both.
			if(request.getParameter("widget_width") != null && request.getParameter("widget_height") != null) {
				prop.setProperty("WIDGET_WIDTH", request.getParameter("widget_width"));
				prop.setProperty("WIDGET_HEIGHT", request.getParameter("widget_height"));	
			} else {
				prop.setProperty("WIDGET_WIDTH", "350");
				prop.setProperty("WIDGET_HEIGHT", "225");
			}
			request.setAttribute("reportTypeId", rutil.getReportTypeId(crd.getReportType(),crd.getMatrixReportType()));
			String folderid = rutil.getFolderID(report_id);
			String[] folderids = new String[] {folderid};
			
			// The site preference is stored as a per-user property keyed WIDGET_<userId>_SITEID
			// and holds only while the report is generated; it is reset to null after the report
			// branches.
			if(request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET") != null && request.getParameter("widget_id") != null) {
				Long userSiteId = Long.valueOf(((String)request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET")));
				ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_SITEID", userSiteId);
			}
			request.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
			boolean shouldCheckFusionChart = false;
			if(request.getParameter("report_id") != null){
				Long reportId = Long.valueOf(request.getParameter("report_id"));
				HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
				String reportTypeId = hash.get("REPORTTYPE_ID").toString();
				// Report type ids 3 and 4 are both shown as Matrix and 1 as Chart; any other id
				// sets no reportType attribute.
				if("3".equals(reportTypeId) || "4".equals(reportTypeId)){
					request.setAttribute("reportType", "Matrix");
				}
				else if("1".equals(reportTypeId)){
					request.setAttribute("reportType", "Chart");
				}
				// For modules without API support, the report is loaded into the designer before
				// the designer-based generate calls below use crd.
				if(!APIReportUtil.getInstance().isAPISupported((Long) hash.get("MODULE_ID"))) {
					crd.fetchAllData(new Long(request.getParameter("report_id")), Locale.getDefault());
				}
				
				// The branch is chosen from the widget's configured TYPE, compared
				// case-insensitively, not from the report's type id.
				if(reportType != null && reportType.equalsIgnoreCase("Chart")){
					shouldCheckFusionChart = true;
					if(APIReportUtil.getInstance().isAPISupported((Long) hash.get("MODULE_ID"))) {
						APITabularReportGenerator.getInstance().getChartForWidget(reportId, request, prop, userId);
					} else {
						crd.generateChartForWidget(request, prop);
					}
				} else if (reportType != null && reportType.equalsIgnoreCase("Matrix")) {
					if(APIReportUtil.getInstance().isAPISupported((Long) hash.get("MODULE_ID"))) {
						APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
						APIMatrixReportGenerator.getInstance().generateReport(rc, request, prop, Long.valueOf(userId), true);
					} else {
						crd.generateMatrixReport(request, prop,true);
					}
					// windowId is passed on only for matrix widgets.
					if(request.getParameter("id") != null) {
						request.setAttribute("windowId", request.getParameter("id"));
					}	
				}
				
			}
			ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_SITEID", null);
			// Only chart widgets requested with isWidget=true take the JSON path; the JSON is
			// taken from the widgetData attribute, and if nothing set it an exception is raised.
			if(shouldCheckFusionChart && "true".equals(request.getParameter("isWidget"))) {
				if(request.getAttribute("widgetData") != null) {
					JSONObject chartData = (JSONObject) request.getAttribute("widgetData");
					// A stored preference keyed Dashboard_Graph_<widgetId>_<reportId>, for example
					// Dashboard_Graph_7_42, overrides graphType in the chart data.
					String graphTypePrefKey ="Dashboard_Graph_"+widgetId+"_"+request.getParameter("report_id");
					String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request, graphTypePrefKey);
					if(cachedGraphType !=null) {
						chartData.put("graphType", cachedGraphType);
					}
					request.removeAttribute("widgetData");
					response.setContentType("application/json");
					response.setHeader("Content-Disposition","attachment; filename=chartdata.json");
					response.getWriter().write(chartData.toString());
					// The body has already been written, so a null forward name is requested
					// instead of showWidget.
					return mapping.findForward(null);
				} else {
					throw new Exception("FusionChart data creation unhandled for reportid : " + report_id + ", reportType: " + reportType);
				}
			}
			return mapping.findForward(forwardTo);
	}
}

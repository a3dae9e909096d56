/*
 * Answers a report request by reading the report, module and module ids from the request and
 * letting the authorisation and widget permission checks stop it early with their own forward. It
 * then sets page attributes and hands the work to a request handler, whose returned name picks the
 * forward. All permission checks run before any handler work.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportHandler { 
	private static Logger logger = Logger.getLogger(ReportHandler.class.getName());
	private static final String REPORT_ID = "report_id";
	private static final String MODULE_ID = "moduleID";
    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		ReportUtil reportUtil = ReportUtil.getInstance();
		String reportIdStr = req.getParameter(REPORT_ID);
		// A missing parameter and the literal text "null" both give a null id, while other
		// non-numeric text makes Long.valueOf throw.
		Long reportId = (reportIdStr != null && !"null".equals(reportIdStr)) ? Long.valueOf(reportIdStr) : null; //No I18N
        String module = req.getParameter("module");
		logger.log(Level.INFO, "Report :: Module = {0}", module);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
        String moduleIdStr = req.getParameter(MODULE_ID);
		Long moduleId = (moduleIdStr != null && !"null".equals(moduleIdStr)) ? Long.valueOf(moduleIdStr) : null;
		//Authorisation
		ActionForward isAuthorised = reportUtil.checkAuthorisation(map, reportId, moduleId, module);
		// A non-null forward means the check failed, so it is returned and nothing below runs.
		if(isAuthorised != null) {
			return isAuthorised;
		}
		
		WidgetUtil widgetUtil = WidgetUtil.getInstance();
		// Adding a widget needs add permission and updating one needs edit permission; other
		// modules pass this check.
		if(("makeAsWidget".equals(module) && !widgetUtil.canShowAddButton(reportId)) || ("updateWidgetSettings".equals(module) && !widgetUtil.canShowEditButton(reportId)))
		{
			return reportUtil.throwReportException(map, module);
		}
		if("addChartAsWidget".equals(module)) {
			// Without a report id the chart is an existing widget, so its report comes from the
			// cached ReportWidget row and edit permission applies.
			if(reportId == null)
			{
				Long widgetId = Long.valueOf(req.getParameter("widget_id"));
				reportId = ((RowMap)ReportDataUtil.getInstance().getHashFromCache("ReportWidget").get(widgetId)).getLong("REPORTID");
				if(!widgetUtil.canShowEditButton(reportId)) {
					return reportUtil.throwReportException(map, module);
				}
			}else {
				if(!widgetUtil.canShowAddButton(reportId)) {
					return reportUtil.throwReportException(map, module);
				}
			}
		}
		
		req.setAttribute("tabName", bnd.getString("sdp.header.reports"));     //No I18N
		HashMap dynamicValue = null;
        // syncInfo is still set outside a service desk build, holding null there.
        if ((com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isServiceDeskBuild())) {
          dynamicValue = com.calvodex.zrmeinteg.sync.SyncOperations.getInstance().getDynamicValues();
        }
        req.setAttribute("syncInfo", dynamicValue);
        CustomReportHandlerForm crf = (CustomReportHandlerForm) form; 
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        ReportRequestHandler rrq = null;
        // "NA" selects the default handler; any other value is loaded by reflection and must name
        // a ReportRequestHandler with a public no-argument constructor.
        if (!"NA".equals(ReportUtil.getInstance().getRequestHandlerClass())) {
            Class cobj = Class.forName(ReportUtil.getInstance().getRequestHandlerClass());
            rrq = (ReportRequestHandler) cobj.newInstance();
        } else {
            rrq = new ReportRequestHandler();
        }
        // The handler's returned string replaces module and becomes the forward name.
        module = rrq.handleRequest(module, Locale.getDefault(), userId, req, res, crf, bnd);
		APIReportConfig.getInstance().setPreviousConfig(req);
        // A null name falls back to the fixed no-response forward.
        if (module == null) {
             return map.findForward("REPORT_HANDLER_NO_RESPONSE");
        }
        return map.findForward(module);
    }
}

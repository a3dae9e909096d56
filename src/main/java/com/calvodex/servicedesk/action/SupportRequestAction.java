/*
 * Serves the support-request form and sends the support mail for administrators. Access requires
 * the SDAdmin permission and a configured outgoing mail server. After that, submitAction picks
 * between showing a blank form, filling the support bean and showing the form, or sending the mail
 * and returning the result as an XML attachment.
 */
package com.calvodex.servicedesk.action;

import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SupportRequestAction {    
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            // The permission check comes first, so unauthorized users are sent to AuthError before
            // any mail configuration check.
            if (!sdpAuthUtil.isUserPermitted(request, "SDAdmin")) {
                return mapping.findForward("AuthError");
            }
        if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            return mapping.findForward("ConfigureOutgoingMailServer");
        }
        String submitAction = request.getParameter("submitAction");
        // With no submitAction the blank form is shown, without populating the support bean.
        if (submitAction == null) {
            return mapping.findForward("fillform");
        }
        SupportZipUtil szu = SupportZipUtil.getInstance();
        // Both form actions take the same path and fill the bean from the wrapped request.
        if (submitAction.equals("fillform") || submitAction.equals("fillDCform")) {
            szu.fillSupportBean(new SDRequestWrapper(request));
            return mapping.findForward("fillform");
        } else if (submitAction.equals("sendmail")) {
            SDRequestWrapper sdRequestWrapper = new SDRequestWrapper(request);            
            String result = szu.sendMail(sdRequestWrapper);
            response.setContentType("application/xml");
            // This header makes the browser treat the reply as a download named sendMail.xml.
            response.setHeader("Content-disposition", "attachment; filename=sendMail.xml");

            PrintWriter out = response.getWriter();
            out.println("<result>" + result + "</result>");
        }
        // Null is returned after the XML is written, and also for any unrecognized submitAction,
        // in which case nothing is written.
        return null;
    }
    
}

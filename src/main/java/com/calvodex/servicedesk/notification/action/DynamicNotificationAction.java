/*
 * Handles a click on an in-app notification. It marks the notification read for the current user
 * and looks up the URL template for its type. It fills the template with the module id, plus the
 * helpdesk or approval id for some types, and may switch the user's portal when the target belongs
 * to another helpdesk. The result is a forward to the final path. The parameters notifyType,
 * moduleId and dynamicNotifId are required and must be numeric where parsed; helpdeskid and
 * openInIframe are optional.
 */
package com.calvodex.servicedesk.notification.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicNotificationAction {
    private static Logger logger = Logger.getLogger(DynamicNotificationAction.class.getName());

    public ActionForward redirectModuleUrl(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward actionsForward = null;
        ServiceDeskUtil.getInstance().getUserId();
        String notifyType = request.getParameter("notifyType");
        // A missing or non-numeric moduleId or dynamicNotifId throws NumberFormatException before
        // any work is done.
        Long moduleId = new Long(request.getParameter("moduleId"));
        Long dynamicNotifId = new Long(request.getParameter("dynamicNotifId"));

       
        
        Long helpdeskid = null;
        Boolean openInIframe = false;
        // Only these types may open inside an iframe. Under MSP/SCP with the SLA bell feature
        // enabled, the escalation types are appended as well.
        String[] iframeNotifTypes = new String[] {"req-assign", "notes-add", "req-reply", "req-edit", "req-share", "request-notes-mention", "task-assign",
                "task-comment-mention", "task-comment-reply", "prob-note-mention","req-requesting-cancel","req-cancelled"};
        if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED) {
            List<String> iframeNotifTypesList = new ArrayList<String>(Arrays.asList(iframeNotifTypes));
            iframeNotifTypesList.add("req-escalation");
            iframeNotifTypesList.add("req-escalation-1");
            iframeNotifTypesList.add("req-escalation-2");
            iframeNotifTypesList.add("req-escalation-3");
            iframeNotifTypesList.add("req-escalation-4");
            iframeNotifTypesList.add("req-escalation-fr");
            iframeNotifTypes = iframeNotifTypesList.toArray(new String[0]);
        }
        Boolean isIframeSupported = false;
        if (request.getParameter("helpdeskid") != null)
            helpdeskid = new Long(request.getParameter("helpdeskid"));
        if (request.getParameter("openInIframe") != null) {
            openInIframe = Boolean.valueOf(request.getParameter("openInIframe"));
            // Both conditions are needed: openInIframe=true with "req-reply" sets the flag, while
            // openInIframe=true with "tech-count" leaves it false.
            if(openInIframe)
            for (int i = iframeNotifTypes.length - 1; i > -1; i--) {
                if (iframeNotifTypes[i].equals(notifyType)) {
                    isIframeSupported = true;
                    break;
                }
            }
        }
        String path = null;
        boolean isCommonNotification = Boolean.FALSE;
        try {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if (dynamicNotifId != null && userID != null) {
                TechnicianSpaceUtil tsUtil = TechnicianSpaceUtil.getInstance();
                tsUtil.markNotificationAsRead(dynamicNotifId, userID);

                // The row supplies a resource-bundle key rather than a ready URL; the key is
                // resolved with arguments further down.
                Row rowObj = tsUtil.getRedirectUrlForNotification(notifyType);

                path = (String) rowObj.get("MESSAGE_URL_KEY");
                // Common notifications are not tied to one helpdesk, so they skip the portal
                // switch below.
                isCommonNotification = Boolean.valueOf(rowObj.get("ISCOMMONNOTIFICATION").toString());

                SDResourceBundle bnd = new SDResourceBundle(request);

                // The "tech-count" template takes two arguments, the module id and the helpdesk
                // id. "req-count" on an MDH setup uses a fixed path instead of the bundle.
                if ("tech-count".equals(notifyType)) {
                    path = bnd.getString(path, new Object[] { moduleId.toString(), helpdeskid.toString() });
                } else if("req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()){
                    path="/ESM.do?type=users&viewType=list&changeTo=addeletedusers";
                }else {
                    path = bnd.getString(path, new Object[] { moduleId.toString() });
                    if ("req-approval".equals(notifyType)) {
                        // The bridge is loaded by class name at runtime. An approval id is
                        // appended only when one is found, and PORTALID is always appended.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        Long approvalId = sdpBridge.getApprovalIdForUser(moduleId);
                        if (approvalId != null) {
                            path = path + "&approval_id=" + approvalId;
                        }
                        path=path+"&PORTALID="+MDHSettings.getInstance().getHelpdeskId(moduleId);
                    }else if ("PR-approval".equals(notifyType)) {
                    	path=path+"&approval_id="+tsUtil.getApprovalIdForUser(moduleId)+"&PORTALID="+MDHSettings.getInstance().getHelpdeskId(moduleId);
                    }
                }

            }

        } catch (Exception exp) {
            // Failures are only printed, so path keeps whatever it held when the exception
            // occurred; if that is null, the method returns null.
            exp.printStackTrace();
        }
        if (path != null) {
            if (!isCommonNotification) {
                Long modId = moduleId.longValue();
                Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
                Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(modId);
                // Objects.equals also treats two null helpdesk ids as equal, so no switch is
                // attempted in that case.
                if (!Objects.equals(currentHelpdeskID, helpdeskID)) {
                    boolean isPortalSwitched;
             
                        isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(request,AuthUtil.getUserCredential().getUserId(), helpdeskID);
                        if (isPortalSwitched) {
                            // The cookie is written only after a successful switch. Path "/"
                            // covers the whole application, and max age -1 ends the cookie with
                            // the browser session.
                            Cookie cookie = new Cookie("PORTALID", helpdeskID.toString());
                            cookie.setPath("/");
                            cookie.setMaxAge(-1);
                            response.addCookie(cookie);
                        }
                   
                }
            }
            // These types ignore the bundle path; for example, moduleId 42 gives
            // "/ui/tasks?mode=detail&from=notification&taskId=42".
            if ("task-assign".equals(notifyType) || "task-comment-mention".equals(notifyType) || "task-comment-reply".equals(notifyType)) {
                path = "/ui/tasks?mode=detail&from=notification&taskId=" + moduleId;
            }
            if("prob-note-mention".equals(notifyType)) {
            	path="/ui/print?entity_id="+moduleId+"&module=problem";
            }
            
            // This type always leads to an external billing page, matched without regard to case.
            if("platformai-insufficient-quota".equalsIgnoreCase(notifyType)) {
                path = "https://platform.openai.com/settings/organization/billing/overview";
            }

            if (isIframeSupported) {
                 // The flags are joined with "&", so the path is expected to already contain a
                 // query string.
                 path=path+"&externalframe=true&previewSlider=true&noheader=true";
            }

            actionsForward = new ActionForward(path, true);
        }

        // Null whenever no path was built.
        return actionsForward;

    }

}

/*
 * Opens the custom filter page for a list-view module. It reads the current user, asks
 * CustomFilterUtil whether that user may add filters for the module named in the module request
 * parameter, and sets the header tab to highlight. It then forwards to the shared filter JSP along
 * with the module's list-view link. A refusal, or an exception while reading account or license
 * data, redirects to the authorisation error page instead.
 */
package com.calvodex.servicedesk.customfilter;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewFilterAction extends HttpServlet {

	/**
	 * Maps module names to list-view link names and is filled once at class load, so the
	 * accountcontract entry exists only if the MSP-or-SCP check held at that moment.
	 */
	private static HashMap<String, String> forwardLinksMap = new HashMap<String, String>();

	static {
		forwardLinksMap.put("project", "ProjectListView");
		forwardLinksMap.put("change", "ChangesList");
		forwardLinksMap.put("request", "WOListView");
		if (ServiceDeskUtil.isMSPOrSCP()) {
			forwardLinksMap.put("accountcontract", "ViewOtherContractView");
		}
    }

	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		long userid;
        Long userAccount=null;
		try {
			// A failure to read the current user id aborts the request with a RuntimeException
			// rather than a redirect.
			userid = ServiceDeskUtil.getInstance().getUserId();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String module = request.getParameter("module");
		if ((CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module))) {
			if ("project".equalsIgnoreCase(module)) {
				request.setAttribute("TAB_SELECT", "sdp.header.projects");
				try {
                    ServiceDeskUtil.getInstance();
                    // Under an MSP license a non-technician's requester account goes into the
                    // session; a null account makes toString throw, which also ends in the
                    // redirect.
                    if(ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnicianCheck(userid)) {
                        userAccount = MSPFactory.getAccountUtil().getRequesterAccount(userid);
                        request.getSession().setAttribute("WF_ACCOUNTID", userAccount.toString());
                    }
                } catch (Exception e) {
					response.sendRedirect("/jsp/AuthError.jsp");
					return;
                }
            } else if ("task".equalsIgnoreCase(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.home");
			} else if ("change".equalsIgnoreCase(module)) {
				request.setAttribute("TAB_SELECT", "sdp.header.changes");
			} else if ("request".equals(module)) {
				request.setAttribute("TAB_SELECT", "sdp.header.requests");
            } else if ("solution".equals(module)) {
                request.setAttribute("TAB_SELECT", "sdp.solutions.managetopics.solutions");
            } else {
                try {
                    ServiceDeskUtil.getInstance();
					// Any other module gets a tab only when it is accountcontract on an MSP or SCP
					// install: admin under an MSP license, contracts otherwise.
					if (ServiceDeskUtil.isMSPOrSCP() && "accountcontract".equalsIgnoreCase(module)) {
						ServiceDeskUtil.getInstance();
						if (ServiceDeskUtil.isMSPLicense()) {
							request.setAttribute("TAB_SELECT", "sdp.header.admin");
						} else {
							request.setAttribute("TAB_SELECT", "sdp.header.contracts");
						}
                    }
                } catch (Exception e) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                     return;
                }
				  
			}
			// Modules absent from the map, such as task or solution, get a null cclink.
			String ccLink = forwardLinksMap.get(module);
			request.setAttribute("cclink", ccLink);
			// isCustomFilter is the negation of isCustomViewModule, so custom-view modules render
			// with it false.
			request.setAttribute("isCustomFilter", !(CustomFilterUtil.getInstance().isCustomViewModule(module)));
            request.getRequestDispatcher("/common/CustomFilter.jsp").forward(request, response);
        } else {
			response.sendRedirect("/jsp/AuthError.jsp");
        }
    }
}

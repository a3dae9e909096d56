/*
 * Servlet filter that, once MDH is set up, stops requests from users not authorized for the
 * current portal. Blocked API calls get a failure response, and other pages get a redirect to the
 * error page. Allowed requests are flagged in MDHThreadLocal and passed down the chain.
 */
package com.calvodex.mdh;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ESMAuthorizationFilter implements Filter{

    private static Logger out = Logger.getLogger(ESMAuthorizationFilter.class.getName());

    private static final String API_URL = "/api/v3";
    private static final String REDIRECT_ERROR_PAGE = "/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege"; // No i18N
    private static final String ERROR_MESSAGE = "UNAUTHORIZED_ACCESS"; // No i18N
    private static final String ACTION_RULE = "urlrule";
    private static final String STATIC_FILES = "static_files";
    private static final String TRUE = "true";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // No check runs when MDH is not set up or the URL counts as static.
        if (MDHSettings.getInstance().isMDHSetup() && !isStaticURL((HttpServletRequest) request)) {
			if (!MDHSettings.getInstance().isUserAuthorizedForPortal()) {
				String uri = SecurityUtil.getRequestPath((HttpServletRequest) request);
				if (uri.startsWith(API_URL)) {
					SDPAPIUtil.writeFailureResponse((HttpServletResponse) response, 4002, ERROR_MESSAGE,null);
				} else {
					((HttpServletResponse) response).sendRedirect(REDIRECT_ERROR_PAGE);
				}
				// Returning without calling the chain ends the request here.
				return;
			}
			// Tells later code on this thread that the filter has already authorized the request.
			MDHThreadLocal.setESMAccessAuthorizedByFilter(Boolean.TRUE);
        }
        
		chain.doFilter(request, response);
    }

	private boolean isStaticURL(HttpServletRequest request) {
		// Exempt are the error page, which the redirect targets and would otherwise loop on, the
		// authentication servlet, and any URL whose action rule sets static_files to true.
		ActionRule actionRule = (ActionRule) request.getAttribute(ACTION_RULE);
		if ("/jsp/AuthError.jsp".equals(SecurityUtil.getRequestPath(request))
				|| "/servlet/AuthenticationServlet".equals(SecurityUtil.getRequestPath(request))
				|| (actionRule != null && TRUE.equalsIgnoreCase(actionRule.getCustomAttribute(STATIC_FILES)))) {
			return true;
		}
		return false;
	}

}

/*
 * Gates requests for temporary inline and barcode image paths so that only the user named in the
 * path can fetch them. The user ID is read from a fixed path segment and compared with the
 * "userID" session attribute. On a match the request continues down the chain; otherwise the
 * client is redirected to an error page and the failure is logged at FINE. Every other path passes
 * straight through, and init and destroy do nothing, so no state is kept between requests.
 */
package com.calvodex.servicedesk.common.filter;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDCommonFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(SDCommonFilter.class.getPackage().getName());

	private static final String INLINE_IMAGE_TEMP_LOCATION = "/inline/";
	private static final String BARCODE_IMAGE_TEMP_LOCATION = "/barcodes/";
	private static final String USERID = "userID";
	private static final String URI_SEPARATOR = "/";
	private static final String AUTH_ERROR_JSP_PATH = "/jsp/AuthError.jsp";

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
	    HttpServletResponse response = (HttpServletResponse) res;
		String uri = SecurityUtil.getRequestPath(request);
		// A single trailing slash is dropped unless the path is just the root, so "/barcodes/42/"
		// becomes "/barcodes/42" while "/" stays "/".
		uri = (!URI_SEPARATOR.equals(uri) && uri.endsWith(URI_SEPARATOR)) ? (uri.substring(0, uri.length() - 1)) : (uri);

		if (uri.startsWith(INLINE_IMAGE_TEMP_LOCATION) || uri.startsWith(BARCODE_IMAGE_TEMP_LOCATION)) {
			// The leading slash yields an empty first token, so "/barcodes/42/x.png" splits into
			// ["", "barcodes", "42", "x.png"] and the ID is at index 2; inline paths carry one
			// extra segment, putting the ID at index 3.
			String[] tokens = uri.split(URI_SEPARATOR);
			Long userIDInUrl = null;
			if (uri.startsWith(INLINE_IMAGE_TEMP_LOCATION)) {
				// Inline URI --> /inline/<id>/userID/imageName
				userIDInUrl = Long.parseLong(tokens[3]);
			} else if (uri.startsWith(BARCODE_IMAGE_TEMP_LOCATION)) {
				// Barcode URI --> /barcodes/userID/fileName
				userIDInUrl = Long.parseLong(tokens[2]);
			}

			// Long.equals holds only when the session attribute is also a Long of the same value,
			// so a missing attribute or one stored as an Integer takes the redirect branch.
			if (userIDInUrl.equals(request.getSession().getAttribute(USERID))) {
				fc.doFilter(request, response);
			} else {
				// The redirect is sent first; the log lines after it appear only when FINE logging
				// is enabled.
				response.sendRedirect(AUTH_ERROR_JSP_PATH);
				LOGGER.log(Level.FINE, "\n\n************************** INLINE IMAGES AUTHENTICATION EXCEPTION STARTS **************************\n\n");
				LOGGER.log(Level.FINE, "******** Authentication is failed ********");
				LOGGER.log(Level.FINE, "RequestURI ::: " + uri);
				LOGGER.log(Level.FINE, "userIDInUrl :::" + userIDInUrl);
				LOGGER.log(Level.FINE, "\n\n************************** INLINE IMAGES AUTHENTICATION EXCEPTION ENDS **************************\n\n");
			}
		} else {
			fc.doFilter(request, response);
		}

	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
	}

}

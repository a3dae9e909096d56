// Stand-in for the outside web-security library: request helpers.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
	/** The request's path within the web application, without the query string. */
	public static String getRequestPath(HttpServletRequest request)
	{
		return request.getRequestURI().substring(request.getContextPath().length());
	}
}

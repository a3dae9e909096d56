/*
 * Runs around each request: writes the portal and client into MDHThreadLocal before passing the
 * request down the chain, so all code the chain calls sees them.
 */
package com.calvodex.mdh;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Sets the portal of each request: the PORTALID parameter, else the PORTALID cookie, else the
 * default portal, and the client the request comes from (header requestFrom). Cleared when the
 * request is done.
 */
public class MDHRequestFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String portalId = request.getParameter("PORTALID");
		Cookie[] cookies = ((HttpServletRequest) request).getCookies();
		// Stops at the first PORTALID cookie; a non-matching cookie resets portalId to null so the
		// search goes on.
		for (int i = 0; portalId == null && cookies != null && i < cookies.length; i++)
		{
			portalId = "PORTALID".equals(cookies[i].getName()) ? cookies[i].getValue() : null;
		}
		// Only all-digit values count: "12" gives portal 12, while "abc" or an empty value falls
		// back to the default portal.
		MDHThreadLocal.setHelpdeskId(portalId != null && portalId.matches("\\d+") ? Long.valueOf(portalId) : MDHSettings.getInstance().getDefaultHelpdeskId());
		MDHThreadLocal.setAdditionalInfo("requestFrom", ((HttpServletRequest) request).getHeader("requestFrom"));
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			// Runs even when the chain throws, so a pooled thread does not carry this portal into
			// its next request.
			MDHThreadLocal.remove();
		}
	}
}

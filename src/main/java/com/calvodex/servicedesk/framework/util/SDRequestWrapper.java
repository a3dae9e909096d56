package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request as the server's helpers read it.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper
{
	public SDRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}
}

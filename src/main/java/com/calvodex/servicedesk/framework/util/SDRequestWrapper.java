/*
 * Lets code that reads an HttpServletRequest run on either a real request or a plain map, by
 * wrapping a dynamic proxy that answers only from that map. Only getAttribute, getParameter,
 * getParameterValues and getParameterNames are answered; every other request method returns null.
 */
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request as the server's helpers read it: a servlet request, or values by name standing in for
 * one (parameters and attributes both; a value that is not text is an attribute only).
 */
public class SDRequestWrapper extends HttpServletRequestWrapper
{
	public SDRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	public SDRequestWrapper(Map<?, ?> values)
	{
		super((HttpServletRequest) Proxy.newProxyInstance(SDRequestWrapper.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			// Only single-argument calls look up the map, with that argument as the key; for
			// example, getParameter("id") reads values.get("id").
			Object value = args == null || args.length != 1 ? null : values.get(args[0]);
			switch (method.getName())
			{
				case "getAttribute":
					return value;
				case "getParameter":
					// For example, {"ids": ["3","4"]} gives "3" here and the whole array from
					// getParameterValues, while a value that is not text gives null for both.
					return value instanceof String ? value : value instanceof String[] ? ((String[]) value)[0] : null;
				case "getParameterValues":
					return value instanceof String ? new String[] {(String) value} : value instanceof String[] ? value : null;
				case "getParameterNames":
					// The names include keys whose values are not text, even though getParameter
					// returns null for those keys.
					return Collections.enumeration(values.keySet());
				default:
					return null;
			}
		}));
	}
}

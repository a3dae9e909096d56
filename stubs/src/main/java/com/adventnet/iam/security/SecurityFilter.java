// Stand-in for the outside web-security library's filter: hands each request on wrapped in a
// SecurityRequestWrapper with the first URL rule whose path pattern (a regular expression, from the
// comma-separated init-param urlRules) the request path matches, or no rule.
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter
{
	private String[] urlRules = {};

	@Override
	public void init(FilterConfig config)
	{
		String rules = config.getInitParameter("urlRules");
		urlRules = rules == null ? urlRules : rules.trim().split("\\s*,\\s*");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String path = SecurityUtil.getRequestPath((HttpServletRequest) request);
		ActionRule rule = null;
		for (int i = 0; rule == null && i < urlRules.length; i++)
		{
			rule = path.matches(urlRules[i]) ? new ActionRule(urlRules[i], Map.of()) : null;
		}
		chain.doFilter(new SecurityRequestWrapper((HttpServletRequest) request, rule), response);
	}
}

// Stand-in for the outside sign-in service: a request with no signed-in credential is answered 401,
// except the paths of the init-param excludedPaths (comma-separated; a path, or a prefix ending in
// "/*"). Otherwise it puts the session's credential on the request thread, and clears it when the
// request is done. The request answers isUserInRole from that credential.
package com.adventnet.authentication.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.servlet.AuthenticationServlet;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationFilter implements Filter
{
	private List<String> excludedPaths = List.of();

	@Override
	public void init(FilterConfig config)
	{
		String paths = config.getInitParameter("excludedPaths");
		excludedPaths = paths == null ? List.of() : Arrays.asList(paths.trim().split("\\s*,\\s*"));
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpSession session = httpRequest.getSession(false);
		Credential credential = session == null ? null : (Credential) session.getAttribute(AuthenticationServlet.CREDENTIAL);
		if (credential == null && !isExcluded(httpRequest.getRequestURI().substring(httpRequest.getContextPath().length())))
		{
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		AuthUtil.setUserCredential(credential);
		try
		{
			chain.doFilter(credential == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request)
			{
				@Override
				public boolean isUserInRole(String role)
				{
					return credential.getRoles().contains(role);
				}
			}, response);
		}
		finally
		{
			AuthUtil.flushCredentials();
		}
	}

	private boolean isExcluded(String path)
	{
		for (String excluded : excludedPaths)
		{
			if (excluded.endsWith("/*") ? path.startsWith(excluded.substring(0, excluded.length() - 1)) : path.equals(excluded))
			{
				return true;
			}
		}
		return false;
	}
}

// Stand-in for the outside sign-in service: puts the session's signed-in credential on the request
// thread, and clears it when the request is done. The request answers isUserInRole from
// that credential.
package com.adventnet.authentication.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.servlet.AuthenticationServlet;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		Credential credential = session == null ? null : (Credential) session.getAttribute(AuthenticationServlet.CREDENTIAL);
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
}

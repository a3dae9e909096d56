// Stand-in for the outside sign-in service's login: POST username and password; a right pair puts
// the user id (session attribute userID) and the credential in the session, a wrong one gets 401.
// GET with logout=true ends the session.
package com.adventnet.authentication.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationServlet extends HttpServlet
{
	public static final String CREDENTIAL = "credential";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Credential credential;
		try
		{
			credential = AuthUtil.authenticate(request.getParameter("username"), request.getParameter("password"));
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
		response.setContentType("application/json");
		if (credential == null)
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write("{\"status\":\"failed\"}");
			return;
		}
		HttpSession oldSession = request.getSession(false);
		if (oldSession != null)
		{
			oldSession.invalidate();
		}
		HttpSession session = request.getSession(true);
		session.setAttribute("userID", credential.getUserId());
		session.setAttribute(CREDENTIAL, credential);
		response.getWriter().write("{\"status\":\"success\",\"user_id\":" + credential.getUserId() + "}");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(false);
		if ("true".equals(request.getParameter("logout")) && session != null)
		{
			session.invalidate();
		}
		response.setContentType("application/json");
		response.getWriter().write("{\"status\":\"success\"}");
	}
}

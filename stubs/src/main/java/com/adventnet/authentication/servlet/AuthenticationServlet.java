// Stand-in for the outside sign-in service's login: POST username and password; a right pair puts
// the user id (session attribute userID) and the credential in the session, a wrong one gets 401.
// GET with logout=true ends the session. Each signed-in session has a row in AaaAccSession.
package com.adventnet.authentication.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;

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
			writeSession("DELETE FROM AaaAccSession WHERE SESSION_ID = ?", oldSession.getId());
			oldSession.invalidate();
		}
		HttpSession session = request.getSession(true);
		session.setAttribute("userID", credential.getUserId());
		session.setAttribute(CREDENTIAL, credential);
		writeSession("INSERT INTO AaaAccSession (SESSION_ID, ACCOUNT_ID, CREATEDTIME) VALUES (?, ?, ?)", session.getId(), credential.getAccountId(), System.currentTimeMillis());
		response.getWriter().write("{\"status\":\"success\",\"user_id\":" + credential.getUserId() + "}");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(false);
		if ("true".equals(request.getParameter("logout")) && session != null)
		{
			writeSession("DELETE FROM AaaAccSession WHERE SESSION_ID = ?", session.getId());
			session.invalidate();
		}
		response.setContentType("application/json");
		response.getWriter().write("{\"status\":\"success\"}");
	}

	private static void writeSession(String sql, Object... values) throws ServletException
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new ServletException(e);
		}
	}
}

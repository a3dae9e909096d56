// Stand-in for the outside sign-in service's login: POST username and password; a right pair puts
// the user id (session attribute userID), the credential and the single sign-on id (JSESSIONIDSSO) in the session, a wrong one gets 401.
// GET with logout=true tells the program's notification sockets, then ends the session. Each signed-in session has a row in AaaAccSession.
// The mobile app (header APICLIENT sdp_mobile, parameter device_id) gets the program's mobile auth
// key for the device instead of a session, and ends it with logout=true and the key as AUTHTOKEN.
package com.adventnet.authentication.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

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
		if ("sdp_mobile".equals(request.getHeader("APICLIENT")) && request.getParameter("device_id") != null)
		{
			try
			{
				Row key = MobileAuthKeyUtil.addOrUpdateMobileAppKey(getLoginId(credential.getAccountId()), request.getParameter("device_id")).getFirstRow("MobileAuthKey");
				response.getWriter().write("{\"status\":\"success\",\"user_id\":" + credential.getUserId() + ",\"mobile_auth_key\":\"" + key.getString("MOBILE_AUTH_KEY") + "\"}");
				return;
			}
			catch (Exception e)
			{
				throw new ServletException(e);
			}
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
		// The single sign-on id of the session (here the session's own), which the program hands on
		// to helpers that call back as the user.
		session.setAttribute("JSESSIONIDSSO", session.getId());
		writeSession("INSERT INTO AaaAccSession (SESSION_ID, ACCOUNT_ID, CREATEDTIME) VALUES (?, ?, ?)", session.getId(), credential.getAccountId(), System.currentTimeMillis());
		response.getWriter().write("{\"status\":\"success\",\"user_id\":" + credential.getUserId() + "}");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(false);
		if ("true".equals(request.getParameter("logout")) && request.getHeader("AUTHTOKEN") != null)
		{
			try
			{
				MobileAuthKeyUtil.removeMobileAuthKey(request.getHeader("AUTHTOKEN"), request.getParameter("device_id"));
			}
			catch (Exception e)
			{
				throw new ServletException(e);
			}
		}
		else if ("true".equals(request.getParameter("logout")) && session != null)
		{
			NotificationServlet.removeUserInfo(String.valueOf(session.getAttribute("userID")), session.getId());
			writeSession("DELETE FROM AaaAccSession WHERE SESSION_ID = ?", session.getId());
			session.invalidate();
		}
		response.setContentType("application/json");
		response.getWriter().write("{\"status\":\"success\"}");
	}

	private static Long getLoginId(Long accountId) throws SQLException
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT LOGIN_ID FROM AaaAccount WHERE ACCOUNT_ID = ?"))
		{
			ps.setLong(1, accountId);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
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

package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/**
 * Facts of the server and of the signed-in user of the running request.
 */
public class ServiceDeskUtil
{
	private static final ServiceDeskUtil SERVICE_DESK_UTIL = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return SERVICE_DESK_UTIL;
	}

	/** The user id of the signed-in user of this thread, or null. */
	public Long getUserId()
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}

	/** The user id that the sign-in put in the request's session, or null. */
	public Long getLoggedInUserID(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		return session == null ? null : (Long) session.getAttribute("userID");
	}

	public boolean isUserContainsRole(String roleName)
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential != null && credential.getRoles().contains(roleName);
	}
}

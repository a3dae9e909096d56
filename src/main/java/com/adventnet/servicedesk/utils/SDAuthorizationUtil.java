/*
 * Answers role checks by asking the servlet container whether the request's user is in the role.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks of what the signed-in user may do.
 */
public class SDAuthorizationUtil
{
	/** Whether the request's user has the role. */
	public boolean isUserPermitted(HttpServletRequest request, String roleName)
	{
		return request.isUserInRole(roleName);
	}
}

package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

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

	/** This is the service-desk build, not the asset build. */
	public boolean isAssetBuild()
	{
		return false;
	}

	/**
	 * A new instance of the class that server/conf/util-classes.properties names for the key, or
	 * null where it names none.
	 */
	public static Object getUtilClassInstance(String key, Object[] arguments) throws Exception
	{
		Properties classes = new Properties();
		try (FileReader reader = new FileReader(new File(SDDataManager.getInstance().getConfDir(), "util-classes.properties"), StandardCharsets.UTF_8))
		{
			classes.load(reader);
		}
		String className = classes.getProperty(key);
		return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
	}
}

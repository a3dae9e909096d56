/*
 * Works out the server's home folder and the conf and logs folders under it, each path ending with
 * a separator. One shared instance serves every caller, and a static flag set before the first
 * lookup picks the fallback used when server.home is not set.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the server home and its folders lie: the system property server.home, else the working folder.
 */
public class SDDataManager
{
	/**
	 * The one shared instance; it holds no state, so every path is worked out again from the
	 * system properties on each call.
	 */
	private static final SDDataManager SD_DATA_MANAGER = new SDDataManager();
	/**
	 * Static, so a tool's call to setStandAlone changes the result of getRootDir for every caller
	 * that asks after it.
	 */
	private static boolean standAlone;

	/** Whether a tool runs outside the server: then the server home is server.dir where server.home is not set. */
	public static void setStandAlone(boolean isStandAlone)
	{
		standAlone = isStandAlone;
	}

	public static SDDataManager getInstance()
	{
		return SD_DATA_MANAGER;
	}

	/** The server home, ending with a separator. */
	public String getRootDir()
	{
		// server.home always wins. Without it, a stand-alone tool uses server.dir, falling back to
		// user.dir, and the server uses user.dir. For example, with server.home unset, standAlone
		// true and server.dir "/opt/sd", this gives "/opt/sd".
		String home = System.getProperty("server.home", System.getProperty(standAlone ? "server.dir" : "user.dir", System.getProperty("user.dir")));
		// The separator is added only where it is missing, so "/opt/sd" and "/opt/sd/" both become
		// "/opt/sd/", and callers may append a folder name directly.
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	/** The build number of this release of the program. */
	public String getBuildNumber()
	{
		return "1.0";
	}

	public String getConfDir()
	{
		return getRootDir() + "conf" + File.separator;
	}

	public String getLogDir()
	{
		return getRootDir() + "logs" + File.separator;
	}
}

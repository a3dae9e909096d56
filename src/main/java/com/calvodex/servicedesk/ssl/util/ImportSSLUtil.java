/*
 * Gives each signed-in user a working folder under the server home for SSL certificate imports,
 * through one shared instance.
 */
package com.calvodex.servicedesk.ssl.util;

import java.io.File;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The folders in which the import of an SSL certificate works.
 */
public class ImportSSLUtil
{
	private static final ImportSSLUtil IMPORT_SSL_UTIL = new ImportSSLUtil();

	public static ImportSSLUtil getInstance()
	{
		return IMPORT_SSL_UTIL;
	}

	/** <server home>/ssl/workspace/<user id> (system where no user is signed in), made where missing. */
	public String getSSLWorkSpaceFolderPathForCurrentUser() throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The root directory is joined to "ssl" without a separator, so its value is taken to end
		// with one.
		File folder = new File(SDDataManager.getInstance().getRootDir() + "ssl" + File.separator + "workspace", userId == null ? "system" : userId.toString());
		// Calling this again does no harm because mkdirs leaves an existing folder as it is; its
		// result is not checked.
		folder.mkdirs();
		return folder.getPath();
	}
}

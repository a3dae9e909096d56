/*
 * Adds text lookups, per-user defaults and a DataObject update to the reads inherited from
 * DataAccessUtil, through one shared instance. Both getResourceBundle methods wrap an
 * SDResourceBundle in an anonymous ResourceBundle, so callers use the standard API over the
 * file-backed texts. The per-user getters ignore the user id and answer with server-wide defaults.
 */
package com.adventnet.servicedesk.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.TaskEngine;

/**
 * Shared helpers of the server: database reads and writes (those of DataAccessUtil and DataObject updates), and where the
 * server runs.
 */
public class ResourcesUtil extends DataAccessUtil
{
	private static final ResourcesUtil RESOURCES_UTIL = new ResourcesUtil();

	public static ResourcesUtil getInstance()
	{
		return RESOURCES_UTIL;
	}

	/** The texts in the language of the request, as a resource bundle. */
	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		SDResourceBundle bundle = new SDResourceBundle(request);
		// handleGetObject never returns null here, because SDResourceBundle.getString falls back
		// to the key. So getString("x") with no text gives "x" rather than a
		// MissingResourceException.
		return new ResourceBundle()
		{
			@Override
			protected Object handleGetObject(String key)
			{
				return bundle.getString(key);
			}

			@Override
			public Enumeration<String> getKeys()
			{
				return Collections.emptyEnumeration();
			}
		};
	}

	/**
	 * The texts of a language as the request's portal sees them: its own texts (I18NUtil) over the
	 * shipped ones. A key with no text is missing (MissingResourceException).
	 */
	public ResourceBundle getResourceBundle(Locale locale) throws IOException
	{
		SDResourceBundle bundle = new SDResourceBundle(locale);
		Properties custom = I18NUtil.getInstance().getCustomProps(locale, I18NUtil.getNullSafePortalId());
		Set<String> keys = bundle.keySet();
		return new ResourceBundle()
		{
			@Override
			protected Object handleGetObject(String key)
			{
				// Custom text wins. A file text is used only for a key in the file key set taken
				// at build time, so an unknown key yields null and ResourceBundle.getString
				// throws.
				return custom.containsKey(key) ? custom.getProperty(key) : keys.contains(key) ? bundle.getString(key) : null;
			}

			@Override
			public Enumeration<String> getKeys()
			{
				// Lists only the file keys, so a key found only in the custom texts is still
				// answered but never enumerated.
				return Collections.enumeration(keys);
			}
		};
	}

	/** The server's working folder, bin in the server home; logs and webapps lie beside it. */
	public static String getUserDir()
	{
		// Plain concatenation, so a root of "/opt/sd/" gives "/opt/sd/bin".
		return SDDataManager.getInstance().getRootDir() + "bin";
	}

	/** The language of a user as "en_US": null, as users have none of their own here. */
	public String getUserLocale(Long userId)
	{
		return null;
	}

	/** The language of a user: the server's language. */
	public Locale getLocale(Long userId)
	{
		return Locale.getDefault();
	}

	/** The date format of a user: dd-MMM-yyyy, as users have none of their own here. */
	public String getUserDateFormat(Long userId)
	{
		return "dd-MMM-yyyy";
	}

	/** The time zone of a user: the server's. */
	public String getUserTimeZone(Long userId)
	{
		return java.util.TimeZone.getDefault().getID();
	}

	public TaskEngine getTaskEngine()
	{
		return TaskEngine.getInstance();
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.update(dataObject);
	}
}

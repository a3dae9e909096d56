/*
 * Looks each text up in up to three properties files, from most to least specific. The first text
 * found wins; with none, the key is returned. Each file is loaded once and kept in a static map
 * shared by every instance and thread, so later edits on disk are not seen.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Texts in one language, from server/lib/resources/ApplicationResources[_lang[_COUNTRY]].properties,
 * falling back to the less specific files. A key with no text gives the key itself.
 */
public class SDResourceBundle
{
	/**
	 * Keyed by suffix such as "_de_DE", "_de" or "". A missing file is stored as empty Properties,
	 * so it is not probed again.
	 */
	private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();
	private final Locale locale;

	public SDResourceBundle(Locale locale)
	{
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	/** The language of a user: the server's language, as users have none of their own here. */
	public SDResourceBundle(Long userId)
	{
		this(Locale.getDefault());
	}

	/** The language of the request (its Accept-Language). */
	public SDResourceBundle(HttpServletRequest request)
	{
		this(request.getLocale());
	}

	/** The texts in the server's language. */
	public static SDResourceBundle getDefaultLocaleResourceBundle()
	{
		return new SDResourceBundle(Locale.getDefault());
	}

	private static Properties load(String suffix)
	{
		return FILES.computeIfAbsent(suffix, s -> {
			Properties props = new Properties();
			File file = new File(SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "resources", "ApplicationResources" + s + ".properties");
			if (file.exists())
			{
				try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
				{
					props.load(reader);
				}
				catch (java.io.IOException e)
				{
					// The exception leaves computeIfAbsent, so nothing is stored for that suffix
					// and the next lookup reads the file again.
					throw new IllegalStateException(e);
				}
			}
			return props;
		});
	}

	private String[] getSuffixes()
	{
		// Locale("de", "DE") gives "_de_DE", "_de" and "". A locale with no country gives "_de_"
		// first, which matches no usual file name, so "_de" answers.
		return new String[] {"_" + locale.getLanguage() + "_" + locale.getCountry(), "_" + locale.getLanguage(), ""};
	}

	/** The keys that have a text in the language or a less specific one. */
	public Set<String> keySet()
	{
		Set<String> keys = new TreeSet<>();
		for (String suffix : getSuffixes())
		{
			keys.addAll(load(suffix).stringPropertyNames());
		}
		return keys;
	}

	public String getString(String key)
	{
		for (String suffix : getSuffixes())
		{
			String text = load(suffix).getProperty(key);
			if (text != null)
			{
				return text;
			}
		}
		return key;
	}

	public String getString(String key, Object[] arguments)
	{
		// MessageFormat treats single quotes as escapes, so an apostrophe in a text must be
		// doubled. With no text, the key itself is the pattern.
		return MessageFormat.format(getString(key), arguments);
	}
}

/*
 * Keeps a portal's overrides of interface texts per language. Every change reads the portal's
 * custom properties file, alters it, and writes the whole set back to both the properties file and
 * the i18n JS file through writeCustomProps, so the two always hold the same keys. Reads fall back
 * to the shipped texts where the portal has no override, and "en_US" style language strings become
 * Locales through getLocale.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.i18n.I18NResource;

/**
 * A portal's own translations: the texts of a language that the portal changed are kept in its
 * custom files (I18NResource: ApplicationResources_&lt;custom locale&gt;.properties and the i18n JS
 * file of the same name), over the texts shipped for the language.
 */
public class I18NUtil
{
	private static final I18NUtil I18N_UTIL = new I18NUtil();

	public static I18NUtil getInstance()
	{
		return I18N_UTIL;
	}

	/** The request's portal, else the default portal. */
	public static Long getNullSafePortalId()
	{
		Long portalId = MDHThreadLocal.getHelpdesk();
		// Outside a request, the thread has no portal, and the default portal is used.
		return portalId != null ? portalId : MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	/** The name of a portal's custom files of a language, e.g. "en_US_common_1". */
	public String getCustomLocale(Locale locale, Long portalId)
	{
		// The Locale's toString, e.g. "en_US", is joined with ESM_MOD and the portal id.
		return locale + "_" + I18NResource.ESM_MOD + "_" + portalId;
	}

	/** The texts of the language ("en_US") that the portal changed; empty where it changed none. */
	public Properties getCustomProps(Locale locale, Long portalId) throws IOException
	{
		Properties props = new Properties();
		File file = new File(I18NResource.APP_RES.getCustomPropsFilePath(locale, portalId));
		// A portal that has never changed a text has no file, which gives an empty set rather than
		// an error.
		if (file.exists())
		{
			try (FileInputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
		}
		return props;
	}

	/** Gives the key the portal's own text. */
	public String modifyI18nProp(String key, String value, String language, Long portalId) throws Exception
	{
		Locale locale = getLocale(language);
		Properties props = getCustomProps(locale, portalId);
		// Replaces any earlier override of the key, and the set is then written in full to both
		// files.
		props.setProperty(key, value);
		writeCustomProps(props, locale, portalId);
		return value;
	}

	/** Drops the portal's own text of the key; the shipped text is the key's again, and is returned. */
	public String resetI18nProp(String key, String language, Long portalId) throws Exception
	{
		Locale locale = getLocale(language);
		Properties props = getCustomProps(locale, portalId);
		// Removing a key that has no override still rewrites both files, with nothing changed.
		props.remove(key);
		writeCustomProps(props, locale, portalId);
		return new SDResourceBundle(locale).getString(key);
	}

	/**
	 * Replaces the text searched for in the texts of the keys (all keys of the language where none
	 * are given), as the portal sees them, and keeps each changed text as the portal's own; returns
	 * the changed texts as JSON, {key: text}.
	 */
	public String replaceI18nProps(String searchFor, String replaceWith, String[] keys, String language, Long portalId) throws Exception
	{
		Locale locale = getLocale(language);
		ResourceBundle texts = ResourcesUtil.getInstance().getResourceBundle(locale);
		Properties props = getCustomProps(locale, portalId);
		SDResourceBundle shipped = new SDResourceBundle(locale);
		JSONObject changed = new JSONObject();
		// With keys null, every key of the bundle is searched, which is the text set the portal
		// sees for that language.
		for (String key : keys == null ? texts.keySet().toArray(new String[0]) : keys)
		{
			// A key with neither the portal's own text nor a shipped one is missing (MissingResourceException).
			String text = props.containsKey(key) ? props.getProperty(key) : texts.containsKey(key) ? shipped.getString(key) : texts.getString(key);
			// An empty searchFor matches every text, and replace then inserts replaceWith between
			// every character. With searchFor "Request", replaceWith "Ticket" and the text "New
			// Request", the stored text becomes "New Ticket".
			if (text.contains(searchFor))
			{
				props.setProperty(key, text.replace(searchFor, replaceWith));
				changed.put(key, props.getProperty(key));
			}
		}
		// Written even when nothing matched, so the files are always rewritten.
		writeCustomProps(props, locale, portalId);
		return changed.toString();
	}

	/** How many texts of the language the portal changed. */
	public int getMyModifCount(String language, Long portalId) throws IOException
	{
		// Counts the keys in the portal's custom file, so a text reset to its shipped value no
		// longer counts.
		return getCustomProps(getLocale(language), portalId).size();
	}

	private static Locale getLocale(String language)
	{
		String[] parts = language.split("_");
		// The language must have a language and a country, as in "en_US". A string without "_"
		// throws ArrayIndexOutOfBoundsException, and anything after a second "_" is dropped.
		return new Locale(parts[0], parts[1]);
	}

	private static void writeCustomProps(Properties props, Locale locale, Long portalId) throws Exception
	{
		// The same properties go to both files, so server-side texts and the browser's JS texts
		// stay the same.
		I18NResource.APP_RES.writeCustomPropsToFile(props, locale, portalId);
		I18NResource.PLAIN_JS.writeCustomPropsToFile(props, locale, portalId);
	}
}

/*
 * Text helpers for notification content: variable substitution, HTML escaping, non-ASCII escaping
 * and HTML cleaning. All are stateless and are reached through a shared instance or, for getUtf16,
 * statically.
 */
package com.adventnet.servicedesk.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Text helpers of notifications.
 */
public class StringUtil
{
	private static final StringUtil STRING_UTIL = new StringUtil();

	public static StringUtil getInstance()
	{
		return STRING_UTIL;
	}

	/** Puts the value (empty for null) in place of $variable where the name ends there: $Entity does not touch $EntityTitle. */
	public String replaceNotificationVariable(String content, Object value, String variable)
	{
		// The variable is quoted so that $ is literal, and the value is quoted so that a $ or
		// backslash in it stays text; "$Title." with Title=Mail gives "Mail.".
		return content.replaceAll(Pattern.quote("$" + variable) + "(?![A-Za-z0-9_])", Matcher.quoteReplacement(value == null ? "" : value.toString()));
	}

	/** The text with the characters that could make markup or script (&, <, >, ", ') as HTML entities. */
	public String replaceVulnarableChar(String text)
	{
		// & is replaced first, otherwise the & of each entity made later would be escaped again
		// and "<" would end as "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** The text with each character outside ASCII escaped as backslash, u and its UTF-16 unit in four hex digits, as scripts read it; null stays null. */
	public static String getUtf16(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray())
		{
			escaped.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return escaped.toString();
	}

	/** The HTML with only the safe tags and attributes of formatted text left. */
	public String getCleanHTML(String content)
	{
		return Jsoup.clean(content, Safelist.relaxed());
	}
}

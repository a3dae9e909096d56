/*
 * Recognises a value that is wholly one "$(word)" placeholder and extracts the word; both methods
 * use matches() on the whole string, so a placeholder inside other text does not count.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholders in values: "$(name)" stands for what name gives at the time it is read, e.g.
 * "$(all_tech)", every technician.
 */
public class PlaceHolderUtil
{
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\((\\w+)\\)");

	public static boolean isPlaceholder(String value)
	{
		return value != null && PLACEHOLDER.matcher(value).matches();
	}

	/** The name of the placeholder: all_tech of "$(all_tech)". */
	public static String getPlaceholderVariable(String value)
	{
		Matcher matcher = PLACEHOLDER.matcher(value);
		// Null when the value is not exactly one placeholder, e.g. "x $(all_tech)".
		return matcher.matches() ? matcher.group(1) : null;
	}
}

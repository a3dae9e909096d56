/*
 * Adds nothing to SDResourceBundle; the constructor only passes the locale on.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Locale;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * Texts of the v1 API in one language, from the application's resources.
 */
public class APIResourceBundle extends SDResourceBundle
{
	public APIResourceBundle(Locale locale)
	{
		super(locale);
	}
}

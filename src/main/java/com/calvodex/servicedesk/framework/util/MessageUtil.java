package com.calvodex.servicedesk.framework.util;

import java.util.Locale;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * Messages shown to users: a type (error, success, ...) and the text of an i18n key.
 */
public class MessageUtil
{
	private static final MessageUtil MESSAGE_UTIL = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return MESSAGE_UTIL;
	}

	public JSONObject constructMSGForm(String type, String i18nKey)
	{
		return new JSONObject().put("type", type).put("message", new SDResourceBundle(Locale.getDefault()).getString(i18nKey));
	}
}

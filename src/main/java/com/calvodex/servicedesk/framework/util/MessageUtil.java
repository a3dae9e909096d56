/*
 * Builds the JSON forms of user-facing status messages, {type, message, title}, from i18n keys
 * resolved in the JVM's default locale. It can collect them on a request or wrap one in an
 * exception. The four-argument constructMSGForm is the shared path: the argument overload and
 * constructSDException both go through it, so a change to the form's keys there reaches every
 * caller. The class holds no state, and getInstance always returns the one shared object.
 */
package com.calvodex.servicedesk.framework.util;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.ServiceDeskException;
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

	/**
	 * The key is resolved without arguments, and no "title" key is added.
	 */
	public JSONObject constructMSGForm(String type, String i18nKey)
	{
		return new JSONObject().put("type", type).put("message", new SDResourceBundle(Locale.getDefault()).getString(i18nKey));
	}

	public JSONObject constructMSGForm(String type, String i18nKey, List<?> arguments)
	{
		return constructMSGForm(type, i18nKey, null, arguments);
	}

	/** Adds the message to those the request shows (attribute statusMessages, a JSONArray). */
	public void appendMessageForm(HttpServletRequest request, JSONObject messageForm)
	{
		// The array is created and stored on first use, so later calls in the same request append
		// to that same array instead of replacing it.
		JSONArray messages = (JSONArray) request.getAttribute("statusMessages");
		if (messages == null)
		{
			messages = new JSONArray();
			request.setAttribute("statusMessages", messages);
		}
		messages.put(messageForm);
	}

	/** The message of the key with its arguments, under a title where one is given. */
	public JSONObject constructMSGForm(String type, String i18nKey, String title, List<?> arguments)
	{
		// arguments must not be null, because toArray is called on it. putOpt leaves "title" out
		// entirely when title is null.
		return new JSONObject().put("type", type).put("message", new SDResourceBundle(Locale.getDefault()).getString(i18nKey, arguments.toArray())).putOpt("title", title);
	}

	/** A refusal with the error message of the key and its arguments. */
	public ServiceDeskException constructSDException(String i18nKey, List<?> arguments)
	{
		JSONObject message = constructMSGForm("error", i18nKey, null, arguments);
		// The exception's message is the resolved text, and the whole form is attached to it as
		// well.
		ServiceDeskException exception = new ServiceDeskException(message.getString("message"));
		exception.setStatusMessageForm(message);
		return exception;
	}
}

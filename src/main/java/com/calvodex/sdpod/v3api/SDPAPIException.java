/*
 * Carries an error code, the fields at fault and an optional detail object, and turns them into
 * the response message and HTTP status. The numeric constructors use the code's digits as the
 * exception message, while the i18n constructors store a key or resolved text. toMessageJSON tells
 * the two apart by comparing the message with those digits.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * A refused v3 API call. Status codes 4000 and up are the API's own (4001 invalid value, 4002
 * unauthorized, 4007 not found, 4008 not unique, 4012 mandatory field missing, 4014 value too
 * long); the constructors with an i18n key take an HTTP status (401, 403) instead.
 */
public class SDPAPIException extends Exception
{
	private final int errorCode;
	/**
	 * Starts empty; each constructor adds the fields it is given, in order.
	 */
	private final List<String> fields = new ArrayList<>();
	private JSONObject detail;

	public SDPAPIException(int errorCode)
	{
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public SDPAPIException(int errorCode, String field)
	{
		this(errorCode);
		fields.add(field);
	}

	public SDPAPIException(int errorCode, List<String> fields)
	{
		this(errorCode);
		this.fields.addAll(fields);
	}

	public SDPAPIException(int errorCode, JSONObject detail)
	{
		this(errorCode);
		this.detail = detail;
	}

	public SDPAPIException(String i18nKey, int errorCode)
	{
		super(i18nKey);
		this.errorCode = errorCode;
	}

	public SDPAPIException(String i18nKey, int errorCode, List<String> fields)
	{
		this(i18nKey, errorCode);
		this.fields.addAll(fields);
	}

	public SDPAPIException(String i18nKey, String argument, int errorCode, String field)
	{
		this(i18nKey, new Object[] {argument}, errorCode, field);
	}

	/** The text of the i18n key with its arguments, for the field named where it is not null. */
	public SDPAPIException(String i18nKey, Object[] arguments, int errorCode, String field)
	{
		// The text is resolved here under the JVM's default locale, so getMessage holds display
		// text rather than a key.
		super(new SDResourceBundle(java.util.Locale.getDefault()).getString(i18nKey, arguments));
		this.errorCode = errorCode;
		if (field != null)
		{
			fields.add(field);
		}
	}

	public SDPAPIException(String i18nKey, Object[] arguments, int errorCode, JSONObject detail)
	{
		this(i18nKey, arguments, errorCode, (String) null);
		this.detail = detail;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	/** The HTTP status of the refusal. */
	public int getHttpStatus()
	{
		// Codes below 1000 are HTTP statuses already; 401 stays 401.
		if (errorCode < 1000)
		{
			return errorCode;
		}
		// 4002 maps to 403 and 4007 to 404; every other API code, such as 4001 or 4012, maps to
		// 400.
		return errorCode == 4002 ? 403 : errorCode == 4007 ? 404 : 400;
	}

	/** The message of the response: {status_code, type, message, fields}. */
	public JSONObject toMessageJSON()
	{
		// The detail is copied by reparsing its text, so the additions below never change the
		// stored object. A message already in the detail is kept.
		JSONObject message = detail == null ? new JSONObject() : new JSONObject(detail.toString());
		// A code that is an HTTP status is reported as 4000 in the body; 403 gives status_code
		// 4000.
		message.put("status_code", errorCode < 1000 ? 4000 : errorCode).put("type", "failed");
		// A message equal to the code's digits came from a numeric constructor and has no text to
		// add.
		if (!message.has("message") && !getMessage().equals(String.valueOf(errorCode)))
		{
			// The message is looked up as a bundle key under the default locale.
			message.put("message", new SDResourceBundle(java.util.Locale.getDefault()).getString(getMessage()));
		}
		if (!fields.isEmpty())
		{
			message.put("fields", new JSONArray(fields));
		}
		return message;
	}
}

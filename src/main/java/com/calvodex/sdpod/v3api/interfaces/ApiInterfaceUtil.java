/*
 * Hands out one shared instance through getApiInterfaceImpl and builds message keys from status
 * codes. For example, code 4002 gives sdp.api.code.4002.
 */
package com.calvodex.sdpod.v3api.interfaces;

/**
 * What the v3 framework asks of the product it serves: the i18n key of the message of an API
 * status code (sdp.api.code.<code> in the resources).
 */
public class ApiInterfaceUtil
{
	private static final ApiInterfaceUtil API_INTERFACE = new ApiInterfaceUtil();

	public static ApiInterfaceUtil getApiInterfaceImpl()
	{
		return API_INTERFACE;
	}

	public String getMessageForErrorCode(int code)
	{
		return "sdp.api.code." + code;
	}
}

package com.calvodex.servicedesk.v3api.utils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the v3 API.
 */
public class SDPAPIUtil
{
	/** Writes {"response_status": {"status_code", "status": "failed", "messages": [...]}}; fields names the inputs at fault. */
	public static void writeFailureResponse(HttpServletResponse response, int statusCode, String message, List<String> fields) throws IOException
	{
		JSONObject detail = new JSONObject().put("status_code", statusCode).put("type", "failed").put("message", message);
		if (fields != null)
		{
			detail.put("fields", new JSONArray(fields));
		}
		JSONObject status = new JSONObject().put("status_code", statusCode).put("status", "failed").put("messages", new JSONArray().put(detail));
		response.setStatus(statusCode == 4002 ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(new JSONObject().put("response_status", status).toString());
	}
}

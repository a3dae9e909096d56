/*
 * Static helpers that the servlet and handlers call. The JSON writeResponse serialises its body
 * and delegates to the string writer. getHttpStatusCode reads the status that SDPAPIException maps
 * to an error code. getNavigationInfo parses a path just as the servlet does.
 */
package com.calvodex.sdpod.v3api.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Helpers of the v3 framework.
 */
public class APIFrameworkUtil
{
	/** Writes a v3 response body with its HTTP status. */
	public static void writeResponse(HttpServletResponse response, int httpStatus, JSONObject body) throws IOException
	{
		writeResponse(response, body.toString(), "application/json", httpStatus);
	}

	/** Writes a response body of the content type with its HTTP status. */
	public static void writeResponse(HttpServletResponse response, String body, String contentType, int httpStatus)
	{
		// Status, content type and encoding are set before getWriter, because the servlet response
		// fixes the writer's charset once the writer is obtained.
		response.setStatus(httpStatus);
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		try
		{
			response.getWriter().write(body);
		}
		catch (IOException e)
		{
			// A write failure comes out unchecked, so callers of this overload need not declare
			// IOException.
			throw new UncheckedIOException(e);
		}
	}

	/** The HTTP status of a refusal with the error code. */
	public static int getHttpStatusCode(int errorCode)
	{
		// The error-code-to-status mapping lives in SDPAPIException; building an instance reads it
		// without throwing.
		return new SDPAPIException(errorCode).getHttpStatus();
	}

	/** The parent records that a v3 path reaches its entity through; null for a path without parents. */
	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException
	{
		// The whole path is parsed, entity included, and only its navigation part is kept.
		return EntityLocator.getURIParseResult(path).navigationInfo;
	}
}

/*
 * Keeps a per-thread map of call facts under fixed keys: "Accept", "portal" and "APIRequest".
 * Setters put into the calling thread's map, and the getters read the APIRequest back and derive
 * values from it.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Facts of the v3 call that the request thread is serving: what the caller accepts, the portal, and
 * the call being run.
 */
public class APIContext
{
	/**
	 * withInitial gives each thread its own map on first use, so get() never returns null.
	 */
	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	public static void storeAcceptsHeaderInfo(HttpServletRequest request)
	{
		CONTEXT.get().put("Accept", request.getHeader("Accept"));
	}

	public static void storeCurrentPortal(String portal)
	{
		CONTEXT.get().put("portal", portal);
	}

	/** The facts kept for the thread's call, which its callers and hooks may add to. */
	public static Map<String, Object> getThreadLocal()
	{
		return CONTEXT.get();
	}

	/** The v3 call the thread is running, or null. */
	public static APIRequest getAPIRequest()
	{
		return (APIRequest) CONTEXT.get().get("APIRequest");
	}

	/** The path of the call the thread is running, taken apart, or null. */
	public static URIParseResult getURIContext()
	{
		APIRequest request = getAPIRequest();
		if (request == null)
		{
			return null;
		}
		// A new object on each call, copied field by field from the request; changing it does not
		// change the request's fields.
		URIParseResult result = new URIParseResult();
		result.entity = request.entity;
		result.entityId = request.entityId;
		result.navigationInfo = request.navigationInfo;
		result.convenienceOperationName = request.convenienceOperationName;
		result.convenienceOperationParam = request.convenienceOperationParam;
		return result;
	}

	/** The user of the call the thread is running, or null. */
	public static Long getLoggedInUserId()
	{
		APIRequest request = getAPIRequest();
		// Null when no call is set or the call was built without a signed-in credential.
		return request == null ? null : request.userId;
	}

	public static void setAPIRequest(APIRequest request)
	{
		CONTEXT.get().put("APIRequest", request);
	}
}

/*
 * Keeps per-thread request state in separate ThreadLocals: the portal id, the user id, an ESM
 * access flag and a map of named extras. Setters write only the calling thread's value; remove
 * clears all four, and MDHRequestFilter calls it when each request ends.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The portal (helpdesk) of the running request and the flags set for it, with further facts by name.
 */
public class MDHThreadLocal
{
	private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ESM_ACCESS_AUTHORIZED = new ThreadLocal<>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
	/**
	 * withInitial makes get() always return a map: a new empty one on first use and after remove.
	 */
	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk()
	{
		return HELPDESK_ID.get();
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		HELPDESK_ID.set(helpdeskId);
	}

	/** Sets the portal as the thread's, as a request of it would. */
	public static void loadHelpdeskDetails(Long helpdeskId)
	{
		setHelpdeskId(helpdeskId);
	}

	public static void setUserId(Long userId)
	{
		USER_ID.set(userId);
	}

	public static void setESMAccessAuthorizedByFilter(Boolean authorized)
	{
		ESM_ACCESS_AUTHORIZED.set(authorized);
	}

	/** Whether the request works at the level of the whole organization (ESM directory) rather than a portal; portals only here. */
	public static boolean isESMDirectory()
	{
		return false;
	}

	/** Whether an organization admin works across portals; portals only here. */
	public static boolean isOrgAdminOperationEnabled()
	{
		return false;
	}

	public static void setAdditionalInfo(String key, Object value)
	{
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static Object getAdditionalInfo(String key)
	{
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void removeAdditionalInfo(String key)
	{
		ADDITIONAL_INFO.get().remove(key);
	}

	/** Whether the request comes from the native mobile app (header requestFrom sdpmobilenative). */
	public static boolean isRequestFromSDPMobileNative()
	{
		// Exact, case-sensitive match; an absent header stores null, which gives false.
		return "sdpmobilenative".equals(ADDITIONAL_INFO.get().get("requestFrom"));
	}

	public static void remove()
	{
		HELPDESK_ID.remove();
		USER_ID.remove();
		ESM_ACCESS_AUTHORIZED.remove();
		// Removing rather than setting null also drops the map, so the next request on this thread
		// starts with a fresh empty one.
		ADDITIONAL_INFO.remove();
	}
}

package com.calvodex.mdh;

/**
 * The portal (helpdesk) of the running request and the flags set for it.
 */
public class MDHThreadLocal
{
	private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ESM_ACCESS_AUTHORIZED = new ThreadLocal<>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	public static Long getHelpdesk()
	{
		return HELPDESK_ID.get();
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		HELPDESK_ID.set(helpdeskId);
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

	public static void remove()
	{
		HELPDESK_ID.remove();
		USER_ID.remove();
		ESM_ACCESS_AUTHORIZED.remove();
	}
}

/*
 * Reads the "permission" module configuration of an entity id and parses it into a
 * CustomPermission; a missing configuration gives null, and malformed JSON makes the JSONObject
 * constructor throw.
 */
package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;

/**
 * The permissions of custom modules.
 */
public class CustomPermissionUtil
{
	/** The module's permission (its "permission" module configuration, JSON), or null where it has none. */
	public static CustomPermission getCustomPermission(Long entityId)
	{
		String permission = ModuleConfigurationUtil.getModuleConfiguration(entityId, "permission");
		return permission == null ? null : new CustomPermission(new JSONObject(permission));
	}
}

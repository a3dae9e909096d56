/*
 * Wraps a custom module's permission JSON, holding the object as given, with no accessors of its
 * own.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * The permission settings of a custom module: by operation, the roles that may run it.
 */
public class CustomPermission
{
	private final JSONObject permissions;

	public CustomPermission(JSONObject permissions)
	{
		this.permissions = permissions;
	}
}

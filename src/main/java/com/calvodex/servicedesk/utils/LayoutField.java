/*
 * Wraps one field's JSON from a layout and reads its name and permission on demand; the section
 * passed to parse is not kept.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A field of a layout section, as the layout JSON gives it: its name, attributes and permission.
 */
public class LayoutField
{
	private final JSONObject attributes;

	private LayoutField(JSONObject attributes)
	{
		this.attributes = attributes;
	}

	/** The field of the JSON, in the section that holds it. */
	public static LayoutField parse(JSONObject fieldJSON, LayoutSection section)
	{
		return new LayoutField(fieldJSON);
	}

	public String getName()
	{
		// getString throws when the JSON has no name.
		return attributes.getString("name");
	}

	public JSONObject getPermission()
	{
		// Gives null when there is no permission object.
		return attributes.optJSONObject("permission");
	}

	public JSONObject getAttributes()
	{
		return attributes;
	}
}

/*
 * Wraps a sub-entity mapping's JSON and is made only through parse, which first checks that the
 * named module exists.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A sub-entity of a custom module (a SubEntityMapping row): its names, the module it is, and how it
 * is held (collection, sub-form).
 */
public class SubEntity
{
	private final JSONObject attributes;

	private SubEntity(JSONObject attributes)
	{
		this.attributes = attributes;
	}

	/** The sub-entity of the mapping, or null where the module it names is not defined. */
	public static SubEntity parse(JSONObject subEntityJSON)
	{
		JSONObject module = subEntityJSON.optJSONObject("sub_entity");
		// A missing sub_entity, or a missing or zero id (optLong's default), gives null. So does
		// an id with no EntityDefinition row or one that cannot be read.
		return module == null || CustomModuleUtil.getEntityName(module.optLong("id")) == null ? null : new SubEntity(subEntityJSON);
	}
}

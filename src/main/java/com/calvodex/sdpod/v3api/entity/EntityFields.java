/*
 * Static helpers that pass field lookups on to Entity.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Looks up the fields of entities.
 */
public class EntityFields
{
	public static Field getFieldByName(Entity entity, String fieldName)
	{
		return entity.getFieldByName(fieldName);
	}

	/** A field of a group: the field of the group field's entity. */
	public static Field getFieldFromGroup(Entity entity, String groupName, String fieldName)
	{
		Field group = entity.getFieldByName(groupName);
		// Null where the group field is missing or refers to no entity; a found group looks the
		// field up in the entity it refers to.
		return group == null || group.getRefEntity() == null ? null : group.getRefEntity().getFieldByName(fieldName);
	}

	/** The fields of the entity that refer to another entity. */
	public static List<Field> getRefEntityFields(Entity entity)
	{
		// Scans only the fields of entities.json, in file order; relationship fields found by name
		// are not included.
		return entity.getFields().stream().filter(field -> field.getRefEntityName() != null).collect(Collectors.toList());
	}
}

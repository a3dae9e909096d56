package com.calvodex.sdpod.v3api.entity;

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
		return group == null || group.getRefEntity() == null ? null : group.getRefEntity().getFieldByName(fieldName);
	}
}

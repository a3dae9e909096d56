/*
 * Builds beans for entities and gives field-based access to them. getNewBeanObject picks the
 * entity's bean class by reflection, sets the entity and parent info, then copies the input's
 * values. Each reference field's value becomes a nested bean of the entity it refers to. The Field
 * overloads delegate to the name-keyed JSONObject methods.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A record of an entity as the v3 API holds it: JSON values by field name, ids as strings, and
 * records it refers to as beans of their own. An entity may name a typed bean class.
 */
public class EntityBeanObject extends JSONObject
{
	protected Entity entity;
	protected NavigationInfo parentInfo;

	public Entity getEntity()
	{
		return entity;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception
	{
		// A named bean class needs a public no-argument constructor and must extend
		// EntityBeanObject, or the reflection or the cast throws.
		EntityBeanObject bean = entity.getBeanClassName() == null ? new EntityBeanObject() : (EntityBeanObject) Class.forName(entity.getBeanClassName()).getConstructor().newInstance();
		bean.entity = entity;
		return bean;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo) throws Exception
	{
		EntityBeanObject bean = getNewBeanObject(entity);
		bean.parentInfo = parentInfo;
		return bean;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception
	{
		return getNewBeanObject(entity, inputData, null);
	}

	/** A bean of the input's values: a reference given as an id or as an object becomes a bean of its entity. */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		EntityBeanObject bean = getNewBeanObject(entity, parentInfo);
		// A null input gives an empty bean of the entity.
		for (String key : inputData == null ? new JSONObject().keySet() : inputData.keySet())
		{
			Object value = inputData.get(key);
			Field field = entity.getFieldByName(key);
			// JSON null on a reference field is kept as it is rather than turned into a bean, as
			// is every value of a field the entity does not know.
			if (field != null && field.getRefEntity() != null && value != JSONObject.NULL)
			{
				// A bare id such as 5 becomes {"id": "5"}. An object is converted recursively, its
				// own references included, with no parent info.
				value = getNewBeanObject(field.getRefEntity(), value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value.toString()));
			}
			bean.put(key, value);
		}
		return bean;
	}

	public EntityBeanObject put(Field field, Object value)
	{
		put(field.getName(), value);
		return this;
	}

	public Object opt(Field field)
	{
		return opt(field.getName());
	}

	public boolean has(Field field)
	{
		return has(field.getName());
	}

	public boolean isNull(Field field)
	{
		return isNull(field.getName());
	}

	public Object remove(Field field)
	{
		return remove(field.getName());
	}

	/** The record's id, held as a string. */
	public Long getId()
	{
		Object id = opt("id");
		// Accepts a number or a string, so "42" gives 42; a missing or JSON null id gives null,
		// and non-numeric text throws NumberFormatException.
		return id == null || id == JSONObject.NULL ? null : Long.valueOf(id.toString());
	}

	public Long getIDForRefEntity(EntityBeanObject refBean)
	{
		return refBean == null ? null : refBean.getId();
	}

	public EntityBeanObject getEntityBeanObject(String key)
	{
		Object value = opt(key);
		// Null where the value is absent or is a plain JSON object rather than a bean.
		return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
	}
}

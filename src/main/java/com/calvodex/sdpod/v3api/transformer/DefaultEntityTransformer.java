/*
 * transformEntityJSON walks a record's keys once. It drops keys that fields_required leaves out
 * and passes each remaining field's value through getTransformedValue. That method turns a number
 * on a reference field into a string id through transformReferEntityId, and a number on a DATETIME
 * field through FieldType.DATETIME.fromDB. Entity-specific subclasses override the protected hooks
 * to change these shapes.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Shapes a record for the response: each field's value through getTransformedValue, and only the
 * fields_required of a list where it names them (id always stays). Entities extend it.
 */
public class DefaultEntityTransformer
{
	protected final Entity entity;

	public DefaultEntityTransformer(Entity entity)
	{
		this.entity = entity;
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		// Without a list info, or without a fields_required array in it, every key is kept.
		JSONArray required = listInfo == null ? null : listInfo.getListInfo().optJSONArray("fields_required");
		// The keys are copied to an array first, so removing and replacing entries inside the loop
		// does not change the set being walked.
		for (String key : entityJSON.keySet().toArray(new String[0]))
		{
			Field field = entity.getFieldByName(key);
			// For example, with fields_required ["subject"], the record {id, subject, status}
			// loses status and keeps id and subject.
			if (required != null && !"id".equals(key) && !required.toList().contains(key))
			{
				entityJSON.remove(key);
			}
			else if (field != null)
			{
				// Keys that are no field of the entity are left unchanged.
				entityJSON.put(key, getTransformedValue(field, entityJSON.get(key), listInfo));
			}
		}
	}

	/** The response value of a field's value: a record's value as it is; a bare id of a referred record, or a bare time, as the API gives them. */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		// Reference fields are checked before the datetime case; for example the value 42 on a
		// reference field becomes "42", while a nested object is returned unchanged.
		if (value instanceof Number && field.getRefEntity() != null)
		{
			return transformReferEntityId(((Number) value).longValue());
		}
		return value instanceof Number && field.getFieldType() == FieldType.DATETIME ? FieldType.DATETIME.fromDB(value) : value;
	}

	/** The response value of a bare id of a referred record: the id, as a string. */
	protected Object transformReferEntityId(Long referEntityId)
	{
		return String.valueOf(referEntityId);
	}

	/** {id, name} of the entity's record of the id, or null where no id is given. */
	protected JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception
	{
		// A null id skips the lookup and gives null.
		return id == null ? null : AbstractEntityHandler.getRefBean(refEntity, id);
	}

	/** The entity whose fields a criteria field of the record names: the record's own. */
	protected Entity getEntityForCriteriaTransformation(Field field, EntityBeanObject entityJSON) throws SDPAPIException
	{
		return entity;
	}
}

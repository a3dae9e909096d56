/*
 * Nothing is cached: each lookup walks the entity's fields anew. getField calls getFieldForXPath,
 * then turns an unknown name, or a field with no column, into a 4001 refusal that carries
 * ruleContext. The three final fields are set once by the constructor and are read by subclasses.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Resolves the variables of a rule on an entity's records (the criteria of a list) to fields: "a"
 * is the entity's field a, "a.b" the field b of the entity that field a refers to. Entities extend
 * it.
 */
public class DefaultRuleValidator
{
	protected final Entity entity;
	protected final EntityBeanObject beanObject;
	protected final String ruleContext;

	public DefaultRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext)
	{
		this.entity = entity;
		this.beanObject = beanObject;
		this.ruleContext = ruleContext;
	}

	/** The field of the variable, or null. */
	protected Field getFieldForXPath(String varName)
	{
		// Only the first dot splits the name, so for "a.b.c" the field "a" is found and "b.c" is
		// passed whole to the referred entity's lookup.
		int dot = varName.indexOf('.');
		Field field = entity.getFieldByName(dot < 0 ? varName : varName.substring(0, dot));
		if (dot < 0 || field == null)
		{
			return field;
		}
		// A dotted name whose first part is a field without a referred entity gives null.
		return field.getRefEntity() == null ? null : field.getRefEntity().getFieldByName(varName.substring(dot + 1));
	}

	/** The field of the variable; refused (4001, the rule's context) where it names none that is stored. */
	public Field getField(String varName) throws SDPAPIException
	{
		Field field = getFieldForXPath(varName);
		// A field with no column name is refused in the same way as a name that matches no field.
		if (field == null || field.getColumnName() == null)
		{
			throw new SDPAPIException(4001, ruleContext);
		}
		return field;
	}
}

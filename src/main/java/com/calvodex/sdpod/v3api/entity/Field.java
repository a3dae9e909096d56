/*
 * Reads each property of a field from its definition JSON on every call, with defaults for missing
 * keys. Entity builds fields from entities.json and for the links of module relationships.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * One field of an entity, as server/conf/entities.json defines it: its column, type, the entity
 * it refers to, and whether it is mandatory, unique or limited in length.
 */
public class Field
{
	private final Entity entity;
	private final String name;
	private final JSONObject definition;

	Field(Entity entity, String name, JSONObject definition)
	{
		this.entity = entity;
		this.name = name;
		this.definition = definition;
	}

	public String getName()
	{
		return name;
	}

	public Entity getEntity()
	{
		return entity;
	}

	/** The table of the field's entity. */
	public String getTableName()
	{
		return entity.getTableName();
	}

	/** The column of the entity's table, or null for a field that is not stored. */
	public String getColumnName()
	{
		return definition.optString("column", null);
	}

	public FieldType getFieldType()
	{
		// A missing type gives STRING; an unknown name throws IllegalArgumentException from
		// valueOf.
		return FieldType.valueOf(definition.optString("type", "STRING"));
	}

	public String getRefEntityName()
	{
		return definition.optString("ref_entity", null);
	}

	public Entity getRefEntity()
	{
		// Resolved by name on every call, so a reference to a relationship builds a new Entity
		// each time.
		return getRefEntityName() == null ? null : Entity.getByName(getRefEntityName());
	}

	/** The field of the referred entity that holds this record's id, for a field that leads to the records referring back to it. */
	public String getMappedBy()
	{
		// Set on fields built for module relationships to source or destination; null elsewhere
		// unless entities.json gives it.
		return definition.optString("mapped_by", null);
	}

	/** The table that links a record to the records of a many-valued field (mapping_table), by both id columns. */
	public String getMappingTable()
	{
		return definition.optString("mapping_table", null);
	}

	public String getDisplayValue()
	{
		// The display_name, else the field's own name.
		return definition.optString("display_name", name);
	}

	/**
	 * mandatory, unique, read_only, dynamic and selectable all default to false when absent.
	 */
	public boolean isMandatory()
	{
		return definition.optBoolean("mandatory");
	}

	public boolean isUnique()
	{
		return definition.optBoolean("unique");
	}

	public boolean isReadOnly()
	{
		return definition.optBoolean("read_only");
	}

	/** Whether the field is one the program adds at run time (dynamic: true). */
	public boolean isDynamicField()
	{
		return definition.optBoolean("dynamic");
	}

	/** Whether the field's values are picked from a list of options (selectable: true). */
	public boolean isSelectable()
	{
		return definition.optBoolean("selectable");
	}

	public int getMaxLength()
	{
		// -1 where no max_length is given.
		return definition.optInt("max_length", -1);
	}

	@Override
	public String toString()
	{
		// A field subject of the entity request gives request.subject.
		return entity.getName() + "." + name;
	}
}

/*
 * Loads every entity definition once from entities.json and serves lookups by name, plural name or
 * module relationship. The map is built lazily under double-checked locking on a volatile field,
 * so all threads see one fully built map. Relationship entities and relationship fields are
 * instead built anew from the ModuleRelationship table on each lookup and are not cached. Each
 * Entity keeps its definition JSON and reads its settings from it on demand, making hook instances
 * by reflection and caching them per entity.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * An entity of the v3 API, defined in server/conf/entities.json: its names, table, id column,
 * fields, the roles of its operations and the classes of its hooks. The links of each module
 * relationship (table ModuleRelationship) are an entity of the relationship's name, made at run
 * time from the "association" definition, and a module's field of the API plural name of its side
 * of a relationship leads to them.
 */
public class Entity
{
	private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
	/**
	 * Null until the first load succeeds; written once, after the map is complete.
	 */
	private static volatile Map<String, Entity> entities;
	private final String name;
	private final JSONObject definition;
	/**
	 * A LinkedHashMap keeps the field order of entities.json, which getFields, getIdentifierField
	 * and getFieldReferring follow, so the first match in file order wins.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>();
	/**
	 * Keyed by the definition key, such as handler. It is concurrent because hooks are made lazily
	 * from any thread.
	 */
	private final Map<String, Object> hookInstances = new ConcurrentHashMap<>();

	private Entity(String name, JSONObject definition)
	{
		this.name = name;
		this.definition = definition;
		JSONObject fieldDefinitions = definition.optJSONObject("fields");
		// An entity without a fields object gets an empty field map.
		for (String fieldName : fieldDefinitions == null ? new JSONObject().keySet() : fieldDefinitions.keySet())
		{
			fields.put(fieldName, new Field(this, fieldName, fieldDefinitions.getJSONObject(fieldName)));
		}
	}

	private static Map<String, Entity> load()
	{
		// The first check avoids locking once the map is loaded; the second keeps two threads that
		// both saw null from loading twice.
		if (entities == null)
		{
			synchronized (Entity.class)
			{
				if (entities == null)
				{
					Map<String, Entity> loaded = new LinkedHashMap<>();
					try
					{
						File file = new File(SDDataManager.getInstance().getConfDir(), "entities.json");
						JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
						for (String entityName : all.keySet())
						{
							loaded.put(entityName, new Entity(entityName, all.getJSONObject(entityName)));
						}
					}
					catch (Exception e)
					{
						// A missing or malformed file fails the lookup with an unchecked
						// exception. entities stays null, so the next call tries again.
						throw new IllegalStateException("entities.json could not be read", e);
					}
					// Published only after every entity is built, so no reader sees a partial map.
					entities = loaded;
				}
			}
		}
		return entities;
	}

	public static boolean isInitialized()
	{
		// load either returns a map or throws, so this returns true whenever it returns at all.
		return load() != null;
	}

	/** The entity of this name or plural name, or the links of the module relationship of this name, or null. */
	public static Entity getByName(String entityName)
	{
		Map<String, Entity> all = load();
		Entity entity = all.get(entityName);
		// Lookup order is the exact name, then a plural name, then a module relationship. A
		// dynamic entity found by its exact name skips the plural search and goes straight to the
		// relationship lookup.
		if (entity == null)
		{
			for (Entity candidate : all.values())
			{
				// The first non-dynamic match in file order wins. A plural name defaults to the
				// name plus s, so an entity site also answers to sites.
				if (candidate.getPluralName().equals(entityName) && !candidate.isDynamicEntity())
				{
					return candidate;
				}
			}
		}
		return entity != null && !entity.isDynamicEntity() ? entity : getLinksEntity(entityName);
	}

	/** The links of the module relationship: the "association" definition on its table, its ends referring to its two modules. */
	private static Entity getLinksEntity(String relationshipName)
	{
		// Each call queries the table and builds a new Entity, so two lookups of one relationship
		// give distinct objects. Only the first matching row is used, and a failed read gives
		// null.
		Iterator<Row> relationships = readRows(new Criteria(Column.getColumn("ModuleRelationship", "NAME"), relationshipName, QueryConstants.EQUAL));
		if (!relationships.hasNext())
		{
			return null;
		}
		Row relationship = relationships.next();
		// The association definition is deep-copied through its text, so the changes below never
		// alter the shared template. The table and the plural name come from the relationship row.
		JSONObject definition = new JSONObject(load().get("association").definition.toString()).put("table", relationship.getString("TABLE_NAME")).put("plural_name", relationshipName);
		for (String end : new String[] {"source", "destination"})
		{
			// Each end's field is pointed at the entity of its module, read from SOURCE_MODULE or
			// DESTINATION_MODULE.
			definition.getJSONObject("fields").getJSONObject(end).put("ref_entity", CustomModuleUtil.getEntityName(relationship.getLong(end.toUpperCase() + "_MODULE")));
		}
		// The relationship's name is both the name and the plural name, so getPath gives /api/v3/
		// followed by that name.
		return new Entity(relationshipName, definition);
	}

	private static Iterator<Row> readRows(Criteria criteria)
	{
		try
		{
			return DataAccessUtil.getInstance().get("ModuleRelationship", criteria).getRows("ModuleRelationship");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ModuleRelationship could not be read", e);
			// An empty iterator makes callers treat a failed read like no match.
			return Collections.emptyIterator();
		}
	}

	public String getName()
	{
		return name;
	}

	public String getPluralName()
	{
		// An entity named task with no plural_name gives tasks.
		return definition.optString("plural_name", name + "s");
	}

	/** The path of the entity's records in the v3 API. */
	public String getPath()
	{
		return "/api/v3/" + getPluralName();
	}

	public String getTableName()
	{
		// Throws JSONException where the definition has no table.
		return definition.getString("table");
	}

	public String getIdColumn()
	{
		return definition.optString("id_column", "ID");
	}

	/** The rule that every record of a list of the entity meets (entities.json condition), or null. */
	public Object getCondition()
	{
		return definition.opt("condition");
	}

	/** The field of this name: one of entities.json, or a module's field that leads to its links of a module relationship. */
	public Field getFieldByName(String fieldName)
	{
		Field field = fields.get(fieldName);
		// Dynamic entities answer from their own fields alone. The others also try the
		// ModuleRelationship table, which means a database read on each miss.
		return field != null || isDynamicEntity() ? field : getLinksField(fieldName);
	}

	private Field getLinksField(String fieldName)
	{
		// Matches rows where the name is the plural name of either side; that side must also be
		// this entity's module.
		Iterator<Row> relationships = readRows(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_API_PLURAL_NAME"), fieldName, QueryConstants.EQUAL)
				.or(Column.getColumn("ModuleRelationship", "DESTINATION_API_PLURAL_NAME"), fieldName, QueryConstants.EQUAL));
		while (relationships.hasNext())
		{
			Row relationship = relationships.next();
			for (String end : new String[] {"source", "destination"})
			{
				String prefix = end.toUpperCase() + "_";
				if (fieldName.equals(relationship.getString(prefix + "API_PLURAL_NAME")) && name.equals(CustomModuleUtil.getEntityName(relationship.getLong(prefix + "MODULE"))))
				{
					// The field refers to the relationship entity. mapped_by names the end this
					// entity sits on (source or destination), which is the links entity's field
					// that refers back to it.
					return new Field(this, fieldName, new JSONObject().put("ref_entity", relationship.getString("NAME")).put("mapped_by", end));
				}
			}
		}
		return null;
	}

	/** The field of the id column. */
	public Field getIdentifierField()
	{
		for (Field field : fields.values())
		{
			// Compared ignoring case, so a column named id matches the default ID. Fields without
			// a column never match.
			if (getIdColumn().equalsIgnoreCase(field.getColumnName()))
			{
				return field;
			}
		}
		return null;
	}

	/** Whether the entity is the given one or, through its parent_entity, one of its kind. */
	public boolean isDescendantOf(Entity entity)
	{
		// Walks parent_entity links upward, comparing by identity. An empty or unknown
		// parent_entity ends the walk, and a null argument gives false.
		for (Entity current = this; current != null && entity != null; current = getByName(current.definition.optString("parent_entity", "")))
		{
			if (current == entity)
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the entity is one the program defines at run time (dynamic: true). */
	public boolean isDynamicEntity()
	{
		return definition.optBoolean("dynamic");
	}

	/** The group of the entity in entities.json (entity_group, e.g. Admin for settings), or null. */
	public String getEntityGroup()
	{
		return definition.optString("entity_group", null);
	}

	public Collection<Field> getFields()
	{
		return fields.values();
	}

	/** The field that refers to the given entity, as a child refers to its parent. */
	public Field getFieldReferring(Entity entity)
	{
		// Searches only the fields of entities.json and returns the first, in file order, whose
		// ref_entity is the given entity's name.
		for (Field field : fields.values())
		{
			if (entity.getName().equals(field.getRefEntityName()))
			{
				return field;
			}
		}
		return null;
	}

	/** The operation of this name (add, update, delete, get, get_list, or a convenience operation), or null. */
	public Operation getOperation(String operationName)
	{
		JSONObject operations = definition.optJSONObject("operations");
		if (operations == null || !operations.has(operationName))
		{
			return null;
		}
		// The roles are turned into strings, and a new Operation is made on every call. A value
		// that is not an array throws JSONException.
		JSONArray roles = operations.getJSONArray(operationName);
		List<String> roleList = new ArrayList<>();
		roles.forEach(role -> roleList.add(role.toString()));
		return new Operation(operationName, roleList);
	}

	/** One instance per entity of the hook class that entities.json names under key, or null where none. */
	public Object getHookInstance(String key)
	{
		String className = definition.optString(key, null);
		if (className == null)
		{
			return null;
		}
		// computeIfAbsent makes at most one instance per key. A constructor taking the Entity is
		// preferred, else the no-argument one is used. A failure throws IllegalStateException and
		// caches nothing, so the next call tries again.
		return hookInstances.computeIfAbsent(key, k -> {
			try
			{
				Class<?> hookClass = Class.forName(className);
				try
				{
					return hookClass.getConstructor(Entity.class).newInstance(this);
				}
				catch (NoSuchMethodException e)
				{
					return hookClass.getConstructor().newInstance();
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Hook " + className + " of " + name + " could not be made", e);
			}
		});
	}

	/** The rule validator that entities.json names under rule_validator (else the default one) for the record and the rule's context. */
	public DefaultRuleValidator getRuleValidator(EntityBeanObject bean, String ruleContext) throws ReflectiveOperationException
	{
		// A new validator is made on every call. The named class needs a public constructor of
		// (Entity, EntityBeanObject, String) and must extend DefaultRuleValidator.
		return (DefaultRuleValidator) Class.forName(definition.optString("rule_validator", DefaultRuleValidator.class.getName()))
				.getConstructor(Entity.class, EntityBeanObject.class, String.class).newInstance(this, bean, ruleContext);
	}

	public APIHandler getHandlerInstance()
	{
		APIHandler handler = (APIHandler) getHookInstance("handler");
		// Without a handler key, one DefaultEntityHandler is made and cached per entity under
		// default_handler.
		return handler != null ? handler : (APIHandler) hookInstances.computeIfAbsent("default_handler", k -> new DefaultEntityHandler());
	}

	/** The bean class named for the entity, or null for plain beans. */
	public String getBeanClassName()
	{
		return definition.optString("bean", null);
	}

	@Override
	public String toString()
	{
		return name;
	}
}

package com.calvodex.sdpod.v3api.entity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;

/**
 * An entity of the v3 API, defined in server/conf/entities.json: its names, table, id column,
 * fields, the roles of its operations and the classes of its hooks.
 */
public class Entity
{
	private static volatile Map<String, Entity> entities;
	private final String name;
	private final JSONObject definition;
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private final Map<String, Object> hookInstances = new ConcurrentHashMap<>();

	private Entity(String name, JSONObject definition)
	{
		this.name = name;
		this.definition = definition;
		JSONObject fieldDefinitions = definition.optJSONObject("fields");
		for (String fieldName : fieldDefinitions == null ? new JSONObject().keySet() : fieldDefinitions.keySet())
		{
			fields.put(fieldName, new Field(this, fieldName, fieldDefinitions.getJSONObject(fieldName)));
		}
	}

	private static Map<String, Entity> load()
	{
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
						throw new IllegalStateException("entities.json could not be read", e);
					}
					entities = loaded;
				}
			}
		}
		return entities;
	}

	public static boolean isInitialized()
	{
		return load() != null;
	}

	/** The entity of this name or plural name, or null. */
	public static Entity getByName(String entityName)
	{
		Map<String, Entity> all = load();
		Entity entity = all.get(entityName);
		if (entity == null)
		{
			for (Entity candidate : all.values())
			{
				if (candidate.getPluralName().equals(entityName))
				{
					return candidate;
				}
			}
		}
		return entity;
	}

	public String getName()
	{
		return name;
	}

	public String getPluralName()
	{
		return definition.optString("plural_name", name + "s");
	}

	public String getTableName()
	{
		return definition.getString("table");
	}

	public String getIdColumn()
	{
		return definition.optString("id_column", "ID");
	}

	public Field getFieldByName(String fieldName)
	{
		return fields.get(fieldName);
	}

	/** The field of the id column. */
	public Field getIdentifierField()
	{
		for (Field field : fields.values())
		{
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

	public Collection<Field> getFields()
	{
		return fields.values();
	}

	/** The field that refers to the given entity, as a child refers to its parent. */
	public Field getFieldReferring(Entity entity)
	{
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

	public APIHandler getHandlerInstance()
	{
		APIHandler handler = (APIHandler) getHookInstance("handler");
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

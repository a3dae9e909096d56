// Stand-in for the outside persistence framework: table definitions read from the PostgreSQL
// catalog, kept once found. Column names are given in upper case, as the program writes them.
package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

public class MetaDataUtil
{
	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

	/** Drops the kept definition of a table whose columns changed. */
	public static void removeTableDefinition(String tableName)
	{
		DEFINITIONS.remove(tableName.toLowerCase());
	}

	/** The definition of the table, or null where the database has no such table or is not reached. */
	public static TableDefinition getTableDefinitionByName(String tableName)
	{
		String key = tableName.toLowerCase();
		TableDefinition definition = DEFINITIONS.get(key);
		if (definition != null || !RelationalAPI.getInstance().isInitialized())
		{
			return definition;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection())
		{
			List<ColumnDefinition> columns = new ArrayList<>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT column_name, data_type, is_nullable, column_default FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position"))
			{
				ps.setString(1, key);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						String def = rs.getString(4);
						Object defaultValue = def == null ? null : def.replaceAll("^'(.*)'(::.*)?$", "$1");
						columns.add(new ColumnDefinition(rs.getString(1).toUpperCase(), rs.getString(2), "YES".equals(rs.getString(3)), defaultValue));
					}
				}
			}
			if (columns.isEmpty())
			{
				return null;
			}
			List<String> keyColumns = new ArrayList<>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey) WHERE i.indrelid = CAST(? AS regclass) AND i.indisprimary"))
			{
				ps.setString(1, key);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						keyColumns.add(rs.getString(1).toUpperCase());
					}
				}
			}
			definition = new TableDefinition(tableName, columns, keyColumns.isEmpty() ? null : new PrimaryKeyDefinition(keyColumns));
			DEFINITIONS.put(key, definition);
			return definition;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}

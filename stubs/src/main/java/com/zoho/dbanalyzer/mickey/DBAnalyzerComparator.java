// Stand-in for the outside database analyzer: compares the tables that
// <server home>/conf/schema.sql defines with the live database catalog. The schema is built in a
// scratch schema inside a transaction that is rolled back, so PostgreSQL itself states each
// column's type; then table by table: a table missing, a column missing, a column the database
// has beyond the schema, a column of another type or nullability.
package com.zoho.dbanalyzer.mickey;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

public class DBAnalyzerComparator
{
	private static final String MODULE = "schema.sql";
	private static final String REFERENCE_SCHEMA = "dbanalyzer_reference";

	public static List<SchemaDiff> compare() throws Exception
	{
		File schema = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "schema.sql");
		List<SchemaDiff> diffs = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement())
		{
			conn.setAutoCommit(false);
			try
			{
				String liveSchema;
				try (ResultSet rs = statement.executeQuery("SELECT current_schema()"))
				{
					rs.next();
					liveSchema = rs.getString(1);
				}
				statement.execute("CREATE SCHEMA " + REFERENCE_SCHEMA);
				statement.execute("SET LOCAL search_path TO " + REFERENCE_SCHEMA + ", " + liveSchema);
				statement.execute(Files.readString(schema.toPath()));
				Map<String, Map<String, String>> expected = columns(conn, REFERENCE_SCHEMA);
				Map<String, Map<String, String>> actual = columns(conn, liveSchema);
				for (Map.Entry<String, Map<String, String>> table : expected.entrySet())
				{
					Map<String, String> live = actual.get(table.getKey());
					if (live == null)
					{
						diffs.add(new SchemaDiff(MODULE, table.getKey(), "TABLE_MISSING", table.getKey(), "table", "-"));
						continue;
					}
					for (Map.Entry<String, String> column : table.getValue().entrySet())
					{
						String liveColumn = live.get(column.getKey());
						if (!column.getValue().equals(liveColumn))
						{
							diffs.add(new SchemaDiff(MODULE, table.getKey(), liveColumn == null ? "COLUMN_MISSING" : "COLUMN_CHANGED", column.getKey(), column.getValue(), liveColumn == null ? "-" : liveColumn));
						}
					}
					for (Map.Entry<String, String> column : live.entrySet())
					{
						if (!table.getValue().containsKey(column.getKey()))
						{
							diffs.add(new SchemaDiff(MODULE, table.getKey(), "COLUMN_EXTRA", column.getKey(), "-", column.getValue()));
						}
					}
				}
			}
			finally
			{
				conn.rollback();
			}
		}
		return diffs;
	}

	/** The columns of each base table of the schema, as "type[(length)] [NOT NULL]", by table and column name. */
	private static Map<String, Map<String, String>> columns(Connection conn, String schema) throws Exception
	{
		Map<String, Map<String, String>> tables = new TreeMap<>();
		String sql = "SELECT c.table_name, c.column_name, c.data_type, c.character_maximum_length, c.is_nullable FROM information_schema.columns c"
				+ " JOIN information_schema.tables t ON t.table_schema = c.table_schema AND t.table_name = c.table_name"
				+ " WHERE c.table_schema = ? AND t.table_type = 'BASE TABLE' ORDER BY c.table_name, c.ordinal_position";
		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, schema);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					String type = rs.getString(3) + (rs.getObject(4) == null ? "" : "(" + rs.getInt(4) + ")") + ("NO".equals(rs.getString(5)) ? " NOT NULL" : "");
					tables.computeIfAbsent(rs.getString(1), name -> new TreeMap<>()).put(rs.getString(2), type);
				}
			}
		}
		return tables;
	}
}

/*
 * Loads the old-schema mapping JSON the first time getSection is called, then gives each
 * transformer its own case-insensitive copy of one section. Each section is keyed by old table or
 * table.column names. The transformers call tableOf to turn a column's qualifier into a real table
 * name, holds to test a part's column list, and joinAlias to name the tables they join in. After
 * their walk they call insertJoins to splice the collected joins into the FROM list. The parsed
 * JSON is the one piece of shared static state, and the synchronized getSection guards it.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The old schema's changes, read once from server/conf/old-schema-mapping.json: one section per
 * transformer, each keyed by old table (or table.column) names, compared case-insensitively.
 */
final class OldSchemaMapping {

	/**
	 * Resolved when this class initializes, which happens when the first transformer's static
	 * section field is set, so the conf directory must be known by then.
	 */
	private static final String MAPPING_FILE = SDDataManager.getInstance().getConfDir() + "old-schema-mapping.json";

	private static JSONObject mapping = null;

	private OldSchemaMapping() {
	}

	static synchronized TreeMap<String, Object> getSection(String name) {
		// Only the first call reads and parses the file; later calls reuse the parsed object. A
		// read failure surfaces as an IllegalStateException, and when it is raised inside a
		// transformer's static initializer that transformer class fails to load.
		if (mapping == null) {
			try {
				mapping = new JSONObject(FileUtils.readFileToString(new File(MAPPING_FILE), QueryTransformer.UTF_8));
			}
			catch (IOException e) {
				throw new IllegalStateException(MAPPING_FILE + " could not be read", e);
			}
		}
		// CASE_INSENSITIVE_ORDER makes Request and REQUEST hit the same key. A section that is
		// missing gives an empty map, never null. The values are the raw JSON values, which each
		// transformer casts to the type it expects.
		TreeMap<String, Object> section = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		JSONObject sectionJson = mapping.optJSONObject(name);
		if (sectionJson != null) {
			sectionJson.keySet().forEach(key -> section.put(key, sectionJson.get(key)));
		}
		return section;
	}

	/** The table that a column's qualifier names: the alias's table, else the qualifier itself. */
	static String tableOf(TreeMap<String, String> aliasMap, String qualifier) {
		String name = QueryTransformer.removeQuotes(qualifier);
		// An alias known to the query maps to its table; anything else, such as a bare table name,
		// comes back unquoted as it is.
		return aliasMap.getOrDefault(name, name);
	}

	/** Whether the part's "column" list names the column. */
	static boolean holds(JSONObject part, String columnName) {
		JSONArray columns = part.optJSONArray(QueryTransformer.COLUMN);
		// A part with no column list holds no column, so every test on it is false.
		for (int i = 0; columns != null && i < columns.length(); i++) {
			if (QueryTransformer.equalsIgnoreQuotes(columns.getString(i), columnName)) {
				return true;
			}
		}
		return false;
	}

	/** The alias of a table joined in for the FROM item with the qualifier. */
	static String joinAlias(String qualifier, String tableName) {
		// For example, qualifier "o" and table PartB give o_PartB. The FROM side and the column
		// side both build the alias here, so the join and the requalified columns always agree.
		return QueryTransformer.removeQuotes(qualifier) + "_" + tableName;
	}

	/**
	 * Puts each FROM item's new joins right after it (the key is its alias, or its name where it has
	 * none), so the joins that follow can use them.
	 */
	static void insertJoins(SelectQueryStatement statement, Map<String, Vector<FromTable>> newJoins) {
		Vector<Object> fromItems = statement.getFromClause() == null ? new Vector<Object>() : statement.getFromClause().getFromItemList();
		// Walks backwards so that inserting after index i leaves the items still to be visited at
		// their indexes, and the inserted joins are never looked up themselves.
		for (int i = fromItems.size() - 1; i >= 0; i--) {
			FromTable fromTable = (FromTable) fromItems.get(i);
			// The key is looked up unquoted, which matches how the transformers stored it.
			String qualifier = fromTable.getAliasName() != null ? fromTable.getAliasName() : String.valueOf(fromTable.getTableName());
			Vector<FromTable> joins = newJoins.get(QueryTransformer.removeQuotes(qualifier));
			if (joins != null) {
				fromItems.addAll(i + 1, joins);
			}
		}
	}
}

/*
 * Moves columns that left a table over to a joined new table. When it meets such a column, it
 * records one join per qualifier and requalifies the column to the join's alias. postProcess then
 * splices each qualifier's join in right after its FROM item. The old table stays in the FROM
 * list; only the columns in the section's column list move.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Reads the columns that a table lost to a new table ("splitTables": the table to {"table": the new
 * table, "join": [the table's key, the new table's key], "column": [the columns that moved]})
 * through a LEFT JOIN of the new table, added right after the table.
 */
public class SplitTableWithJoinsTransformer extends QueryTransformer {

	/**
	 * Each value is one JSONObject whose join entry is a two-element array, with the old table's
	 * key first.
	 */
	private static final TreeMap<String, Object> SPLIT_TABLES = OldSchemaMapping.getSection("splitTables");

	/** The join added for each qualifier; set in preProcess, as the walk runs in the constructor. */
	private TreeMap<String, Vector<FromTable>> newJoins;

	public SplitTableWithJoinsTransformer(SelectQueryStatement statement) {
		super(statement);
	}

	public static boolean transformSplitTable(SelectQueryStatement statement) {
		new SplitTableWithJoinsTransformer(statement);
		return isReplacementNeeded;
	}

	@Override
	protected void preProcess() {
		newJoins = new TreeMap<String, Vector<FromTable>>(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public void transformQuery(TableColumn tableColumn) {
		if (tableColumn != null && tableColumn.getTableName() != null) {
			// The qualifier is kept unquoted, both to build the join alias and as the newJoins
			// key, since insertJoins looks the key up unquoted.
			String qualifier = removeQuotes(tableColumn.getTableName());
			// Keyed by the real table behind the qualifier, so aliased and unaliased uses of the
			// table both match.
			JSONObject split = (JSONObject) SPLIT_TABLES.get(OldSchemaMapping.tableOf(aliasMap, qualifier));
			if (split != null && OldSchemaMapping.holds(split, tableColumn.getColumnName())) {
				String newTableName = split.getString(TABLE);
				String joinAlias = OldSchemaMapping.joinAlias(qualifier, newTableName);
				// Only the first moved column of a qualifier adds the join; later ones reuse its
				// alias. For example, o.a and o.b both become o_NewT columns under a single join.
				if (!newJoins.containsKey(qualifier)) {
					newJoins.put(qualifier, new Vector<FromTable>(List.of(createNewJoinTable(newTableName, joinAlias, qualifier, joinAlias,
						split.getJSONArray(JOIN).getString(0), split.getJSONArray(JOIN).getString(1)))));
				}
				// Changes only the qualifier; the column keeps its name in the new table.
				tableColumn.setTableName(joinAlias);
				isReplacementNeeded = true;
			}
		}
	}

	@Override
	protected void postProcess() {
		OldSchemaMapping.insertJoins(statement, newJoins);
	}
}

/*
 * Rewrites a SELECT whose FROM names a table whose columns were split over several tables. The
 * FROM item is pointed at the first part's table, and a join for each other part is recorded under
 * the item's alias. Columns that the other parts hold are requalified to those joins' aliases. The
 * joins reach the FROM list only in postProcess, after the whole walk, so the per-alias map
 * carries state from the FROM callbacks to the column callbacks and to the final splice.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces a deleted table whose columns were split over several tables ("splitDeletedTables": the
 * old table to a list of {"table", "join": its key column, "column": [the columns it holds]}): the
 * first table takes the old table's place and alias (its name, where it had none), the others are
 * LEFT JOINed to it on their keys, and each listed column is read from the table that holds it.
 */
public class SplitDeletedTablesTransformer extends QueryTransformer {

	/**
	 * Each value is a JSONArray of part objects; part 0 is the table that takes the old one's
	 * place.
	 */
	private static final TreeMap<String, Object> SPLIT_DELETED_TABLES = OldSchemaMapping.getSection("splitDeletedTables");

	/** The joins added for each alias; set in preProcess, as the walk runs in the constructor. */
	private TreeMap<String, Vector<FromTable>> newJoins;

	public SplitDeletedTablesTransformer(SelectQueryStatement statement) {
		super(statement);
	}

	/**
	 * Runs the whole transformation in the constructor, then reports the shared
	 * isReplacementNeeded flag, which this class only ever sets to true.
	 */
	public static boolean transformSplitTables(SelectQueryStatement statement) {
		new SplitDeletedTablesTransformer(statement);
		return isReplacementNeeded;
	}

	@Override
	protected void preProcess() {
		newJoins = new TreeMap<String, Vector<FromTable>>(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public void transformQuery(FromTable fromTable) {
		// A FROM item whose table name is not a String, such as a sub-query, is passed straight to
		// the superclass.
		if (fromTable != null && fromTable.getTableName() instanceof String) {
			String tableName = removeQuotes((String) fromTable.getTableName());
			JSONArray parts = (JSONArray) SPLIT_DELETED_TABLES.get(tableName);
			if (parts != null) {
				// The alias is fixed before the table is renamed, because the rewritten columns
				// keep using it as their qualifier. For example, FROM OldT with no alias becomes
				// the first part's table under alias OldT.
				String aliasName = fromTable.getAliasName() != null ? removeQuotes(fromTable.getAliasName()) : tableName;
				JSONObject firstPart = parts.getJSONObject(0);
				fromTable.setTableName(firstPart.getString(TABLE));
				fromTable.setAliasName(aliasName);
				Vector<FromTable> joins = new Vector<FromTable>();
				for (int i = 1; i < parts.length(); i++) {
					String partTableName = parts.getJSONObject(i).getString(TABLE);
					String joinAlias = OldSchemaMapping.joinAlias(aliasName, partTableName);
					// Each join ties the first part's join key, under aliasName, to part i's own
					// join key under its join alias. Part 0 gets no join, since it is the FROM
					// item itself.
					joins.add(createNewJoinTable(partTableName, joinAlias, aliasName, joinAlias, firstPart.getString(JOIN), parts.getJSONObject(i).getString(JOIN)));
				}
				newJoins.put(aliasName, joins);
				isReplacementNeeded = true;
			}
		}
		// The superclass receives the item with its new name and alias already set.
		super.transformQuery(fromTable);
	}

	@Override
	public void transformQuery(TableColumn tableColumn) {
		if (tableColumn != null && tableColumn.getTableName() != null) {
			// The qualifier is resolved through aliasMap to the old table's name. A column that no
			// later part holds keeps its qualifier, which now names the first part's table.
			JSONArray parts = (JSONArray) SPLIT_DELETED_TABLES.get(OldSchemaMapping.tableOf(aliasMap, tableColumn.getTableName()));
			// Starts at 1, because columns of the first part need no change; the first part that
			// holds the column wins.
			for (int i = 1; parts != null && i < parts.length(); i++) {
				if (OldSchemaMapping.holds(parts.getJSONObject(i), tableColumn.getColumnName())) {
					// The column's own qualifier is used, so it yields the same alias the FROM
					// side built; for example, o.x becomes o_PartB.x.
					tableColumn.setTableName(OldSchemaMapping.joinAlias(tableColumn.getTableName(), parts.getJSONObject(i).getString(TABLE)));
					isReplacementNeeded = true;
					return;
				}
			}
		}
	}

	@Override
	protected void postProcess() {
		OldSchemaMapping.insertJoins(statement, newJoins);
	}
}

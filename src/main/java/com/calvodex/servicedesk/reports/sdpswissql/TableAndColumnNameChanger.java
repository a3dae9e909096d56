/*
 * Applies plain renames to a parsed SELECT. FROM items get their table's new name. Each column may
 * get a new name from the UDF file or from renamedColumns, and renamedColumns wins when both
 * apply. A column qualified by a bare old table name, rather than an alias, also gets the table's
 * new name as its qualifier, so it still matches the renamed FROM item.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;

/**
 * Gives the old schema's renamed tables and columns their new names: "renamedTables" (old table to
 * new), "renamedColumns" (table.column, the table as the query names it, to the new column name)
 * and the user-defined field columns of UserAdditionalFields.json (old column name to new).
 */
public class TableAndColumnNameChanger extends QueryTransformer {

	private static final TreeMap<String, Object> RENAMED_TABLES = OldSchemaMapping.getSection("renamedTables");
	private static final TreeMap<String, Object> RENAMED_COLUMNS = OldSchemaMapping.getSection("renamedColumns");

	public TableAndColumnNameChanger(SelectQueryStatement statement) {
		super(statement);
	}

	/**
	 * Runs the walk in the constructor and returns the shared flag, which is true once any table
	 * or column here was renamed.
	 */
	public static boolean replaceDeletedTables(SelectQueryStatement statement) {
		new TableAndColumnNameChanger(statement);
		return isReplacementNeeded;
	}

	@Override
	public void transformQuery(FromTable fromTable) {
		if (fromTable != null && fromTable.getTableName() instanceof String) {
			// The lookup is on the unquoted name and ignores case; the new name is set exactly as
			// the mapping gives it.
			Object newTableName = RENAMED_TABLES.get(removeQuotes((String) fromTable.getTableName()));
			if (newTableName != null) {
				fromTable.setTableName(newTableName);
				isReplacementNeeded = true;
			}
		}
		super.transformQuery(fromTable);
	}

	@Override
	public void transformQuery(TableColumn tableColumn) {
		if (tableColumn != null) {
			String columnName = removeQuotes(tableColumn.getColumnName());
			// The UDF mapping applies whether or not the column is qualified, and readFromUDFFile
			// is called once for each column visited.
			Object newColumnName = readFromUDFFile().get(columnName);
			String qualifier = tableColumn.getTableName();
			if (qualifier != null) {
				String tableName = OldSchemaMapping.tableOf(aliasMap, qualifier);
				// The key uses the real table behind an alias. For example, r.Status, with r an
				// alias of Req, looks up Req.Status, and a match overrides the UDF name.
				newColumnName = RENAMED_COLUMNS.getOrDefault(tableName + "." + columnName, newColumnName);
				// a column qualified by the old table's own name follows the table to its new name
				if (!aliasMap.containsKey(removeQuotes(qualifier)) && RENAMED_TABLES.containsKey(tableName)) {
					tableColumn.setTableName((String) RENAMED_TABLES.get(tableName));
					isReplacementNeeded = true;
				}
			}
			// The column name is set only when a mapping matched, so columns that are not renamed
			// keep their original text and quoting.
			if (newColumnName != null) {
				tableColumn.setColumnName((String) newColumnName);
				isReplacementNeeded = true;
			}
		}
	}
}

/*
 * Rewrites column references in a parsed SELECT so that a column listed under "movedColumns" is
 * read from its new table whenever that table appears in the FROM clause. moveColumns runs the
 * transformer by constructing it and then returns the static isReplacementNeeded flag. The flag is
 * only ever set to true here, so it reports whether any column was changed.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;

/**
 * Reads a column that moved to another table ("movedColumns": old table.column to the new table)
 * through that table where the query has it in its FROM clause; elsewhere the column stays.
 */
public class ColumnMover extends QueryTransformer {

	/**
	 * Loaded once per class, mapping old table.column keys to new table names.
	 */
	private static final TreeMap<String, Object> MOVED_COLUMNS = OldSchemaMapping.getSection("movedColumns");

	public ColumnMover(SelectQueryStatement statement) {
		super(statement);
	}

	public static boolean moveColumns(SelectQueryStatement statement) {
		new ColumnMover(statement);
		return isReplacementNeeded;
	}

	@Override
	public void transformQuery(TableColumn tableColumn) {
		if (tableColumn != null && tableColumn.getTableName() != null && statement.getFromClause() != null) {
			// The lookup key is the real table name resolved through aliasMap, followed by the
			// unquoted column name, so an aliased reference finds the same entry as its table.
			Object newTableName = MOVED_COLUMNS.get(OldSchemaMapping.tableOf(aliasMap, tableColumn.getTableName()) + "." + removeQuotes(tableColumn.getColumnName()));
			for (Object fromObject : statement.getFromClause().getFromItemList()) {
				FromTable fromTable = (FromTable) fromObject;
				// Only plain table names are compared, ignoring quotes, so subqueries in FROM are
				// skipped. The first matching FROM item wins, and the column takes its alias when
				// it has one, otherwise its table name.
				if (newTableName != null && fromTable.getTableName() instanceof String && equalsIgnoreQuotes((String) fromTable.getTableName(), (String) newTableName)) {
					tableColumn.setTableName(fromTable.getAliasName() != null ? fromTable.getAliasName() : (String) fromTable.getTableName());
					isReplacementNeeded = true;
					return;
				}
			}
		}
	}
}

/*
 * Replaces each FROM item that names a deleted table with a sub-query parsed from the
 * deletedTables section. Any alias is kept, and an unaliased item gets the old table's name as its
 * alias, so the query's column qualifiers still resolve.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.TreeMap;

/**
 * Replaces a deleted table with a sub-query over the tables that hold its data now ("deletedTables":
 * the old table to the SELECT), under the old table's alias, or its name where it had none.
 */
public class TableReplacer extends QueryTransformer {

	private static final TreeMap<String, Object> DELETED_TABLES = OldSchemaMapping.getSection("deletedTables");

	public TableReplacer(SelectQueryStatement statement) {
		super(statement);
	}

	public static boolean replaceDeletedTablesWithSubQuery(SelectQueryStatement statement) {
		new TableReplacer(statement);
		return isReplacementNeeded;
	}

	@Override
	public void transformQuery(FromTable fromTable) {
		if (fromTable != null && fromTable.getTableName() instanceof String) {
			String tableName = removeQuotes((String) fromTable.getTableName());
			// Each value is SQL text, parsed anew for every FROM item that uses it, so two uses of
			// one table get separate statement objects.
			Object subQuery = DELETED_TABLES.get(tableName);
			if (subQuery != null) {
				try {
					fromTable.setTableName(new SwisSQLAPI((String) subQuery).parse());
				}
				catch (ParseException | ConvertException e) {
					// An entry that does not parse fails the whole transformation rather than
					// leaving the old table in place.
					throw new IllegalStateException("The old-schema mapping gives " + tableName + " no SELECT", e);
				}
				// A derived table needs an alias; using the old name keeps columns such as OldT.x
				// valid.
				if (fromTable.getAliasName() == null) {
					fromTable.setAliasName(tableName);
				}
				isReplacementNeeded = true;
			}
		}
		super.transformQuery(fromTable);
	}
}

/*
 * Parses an old-schema SELECT and runs a fixed sequence of rewrite steps on one statement, ending
 * with the alias rewrite, then keeps the new text and whether any step changed it.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

public class OldSchemaReplacer {
  public final String oldQuery;
  public String newQuery;
  public boolean isReplaced;

  public OldSchemaReplacer(String query) {
    this.oldQuery = query;
  }

  /**
   * Every step runs, each on the output of the ones before, and isReplaced is true if any step
   * reports a change. The parse result is cast to SelectQueryStatement, so other statement kinds
   * throw ClassCastException.
   */
  public OldSchemaReplacer replace() throws ConvertException, ParseException {
    SelectQueryStatement statement = (SelectQueryStatement) new SwisSQLAPI(oldQuery).parse();
    boolean isDeletedTablesPresent = TableAndColumnNameChanger.replaceDeletedTables(statement);
    boolean isMovedColumnsPresent = ColumnMover.moveColumns(statement);
    boolean isSplitDeletedTablesPresent = SplitDeletedTablesTransformer.transformSplitTables(statement);
    boolean isSplitTablesPresent = SplitTableWithJoinsTransformer.transformSplitTable(statement);
    boolean isTableModified = TableReplacer.replaceDeletedTablesWithSubQuery(statement);
    boolean isAliasModfied = AliasnameChanger.transformAliasName(statement);
    newQuery = statement.toString();
    isReplaced = isDeletedTablesPresent || isMovedColumnsPresent || isSplitDeletedTablesPresent || isSplitTablesPresent || isTableModified || isAliasModfied;
    return this;
  }

}

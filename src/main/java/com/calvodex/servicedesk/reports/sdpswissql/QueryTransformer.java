/*
 * Walks a parsed SELECT statement and sends every node it reaches to an overridable transformQuery
 * overload, so a subclass can rewrite columns, tables and joins in place. The constructor does all
 * the work in a fixed order: it builds the alias map from the FROM list, runs preProcess, visits
 * each FROM item's join condition, walks the whole statement, then runs postProcess. Nested
 * queries found in WHERE subqueries, set operators or generic positions are each handled by a
 * fresh instance of the same concrete subclass. The static isReplacementNeeded flag is shared by
 * all instances and is carried across those nested runs, and readFromUDFFile caches one
 * JSON-loaded name map for the whole class.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueryTransformer {

	/**
	 * Maps each FROM alias, with double quotes stripped, to its table name; lookups ignore case,
	 * so "WO" and "wo" find the same entry, and tables without an alias get no entry.
	 */
	public final TreeMap<String, String> aliasMap;
	/**
	 * The query this instance walks; nested queries are walked by their own instances, each with
	 * its own statement and alias map.
	 */
	public final SelectQueryStatement statement;
	
	private static final String LEFT_JOIN = "LEFT JOIN";
	private static final String ON = "ON";
	
	/**
	 * Built once at class load by appending the file name directly to the log directory string,
	 * with no separator added here.
	 */
	private static final String UDF_FILE_PATH = SDDataManager.getInstance().getLogDir() + "UserAdditionalFields.json";

	/**
	 * Null until the first readFromUDFFile call; after that the same map is returned and the file
	 * is never read again, even if it was missing the first time.
	 */
	private static TreeMap<String, String> udf = null;
	
	protected static final String UTF_8 = "UTF-8";
	
	protected static final String TABLE = "table";
	protected static final String COLUMN = "column";
	protected static final String JOIN = "join";
	
	/**
	 * Static, so every instance reads and writes the same flag; each constructor resets it to
	 * false.
	 */
	protected static boolean isReplacementNeeded = false;
	
	/**
	 * getConstructor finds only public constructors, so a subclass must declare a public
	 * constructor taking a SelectQueryStatement for nested queries to be walked; otherwise the
	 * exception is caught and the nested query is left untouched. The new instance itself is
	 * discarded; only its in-place edits and the flag survive.
	 */
	private void newInstance ( SelectQueryStatement statement) {
		if ( statement != null) {
			try {
				// Saved first because the nested constructor resets the shared flag to false.
				boolean replacementNeededFlag = isReplacementNeeded;
				this.getClass().getConstructor(SelectQueryStatement.class).newInstance(statement);
				// ORs the two values, so a true set by the outer walk before the nested one, or by
				// the nested walk, is kept; outer true and nested false stays true.
				isReplacementNeeded = isReplacementNeeded || replacementNeededFlag;
			}
			catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			}
		}
    }
	
	/**
	 * The statement must not be null, since initAliasMap reads its FROM clause unchecked. Join
	 * conditions are visited once by initJoinExpressions and again when the main walk reaches the
	 * FROM clause, so overrides see each join condition twice.
	 */
	protected QueryTransformer ( SelectQueryStatement statement) {
		isReplacementNeeded = false;
		this.statement = statement;
		aliasMap = initAliasMap(statement);
		preProcess();
		initJoinExpressions();
		transformQuery(statement);
		postProcess();
	}
	
	/**
	 * Clauses are visited in this order: select list, WHERE, ORDER BY, GROUP BY, FROM, set
	 * operator, HAVING; an override that keeps state between calls sees them in that sequence.
	 */
	public void transformQuery ( SelectQueryStatement statement) {
		if ( statement != null ) {
			transformQuery(statement.getSelectStatement()); //SelectClause
			transformQuery(statement.getWhereExpression()); //WhereClause
			transformQuery(statement.getOrderByStatement()); //OrderByClause
			transformQuery(statement.getGroupByStatement()); //GroupByClause
			transformQuery(statement.getFromClause()); //FromClause
			transformQuery(statement.getSetOperatorClause()); //SetOperatorClause(Union, Intersect)
			transformQuery(statement.getHavingStatement()); //HavingClause
		}
	}
	
	public void transformQuery ( SelectStatement statement) {
		if ( statement != null) {
			transformQuery(statement.getSelectItemList());
		}
	}
	
	public void transformQuery ( SelectColumn selectColumn) {
		if ( selectColumn != null) {
			transformQuery(selectColumn.getColumnExpression());
		}
	}
	
	/**
	 * Leaf of the walk: every column reference reached ends here, and this no-op is what a
	 * subclass overrides to rewrite columns.
	 */
	public void transformQuery ( TableColumn tableColumn) {
		
    }
	
	public void transformQuery ( CaseStatement caseStatement) {
		if ( caseStatement != null) {
			transformQuery(caseStatement.getWhenClauseList());
			transformQuery(caseStatement.getElseStatement());
			transformQuery(caseStatement.getCaseCondition());
			transformQuery(caseStatement.getFunctionCall());
		}
	}
	
	public void transformQuery ( WhenStatement whenStatement) {
		if ( whenStatement != null) {
			transformQuery(whenStatement.getThenStatement());
			transformQuery(whenStatement.getWhenCondition());
		}
	}
	
	public void transformQuery ( FromClause fromClause) {
		if ( fromClause != null) {
			transformQuery(fromClause.getFromItemList());
		}
	}
	
	/**
	 * The table name goes through the Object dispatcher: a nested query is handed to newInstance,
	 * while a plain String matches no branch and is left alone.
	 */
	public void transformQuery ( FromTable fromTable) {
		if ( fromTable != null) {
			transformQuery(fromTable.getTableName());
			transformQuery(fromTable.getJoinExpression());
		}
	}
	
	public void transformQuery ( WhereExpression expression) {
		if ( expression != null) {
			transformQuery(expression.getWhereItems());
		}
	}
	
	public void transformQuery ( WhereItem whereItem) {
		if ( whereItem != null) {
			transformQuery(whereItem.getLeftWhereExp());
			transformQuery(whereItem.getRightWhereExp());
			// A right-hand subquery, as in IN (SELECT ...), has its own FROM list, so it is walked
			// by a separate instance rather than inline.
			newInstance(whereItem.getRightWhereSubQuery());
		}
	}
	
	public void transformQuery ( WhereColumn column) {
		if ( column != null) {
			transformQuery(column.getColumnExpression());
		}
	}
	
	public void transformQuery ( OrderByStatement orderByStatement) {
		if ( orderByStatement != null) {
			transformQuery(orderByStatement.getOrderItemList());
		}
	}
	
	public void transformQuery ( GroupByStatement groupByStatement) {
		if( groupByStatement != null) {
			transformQuery(groupByStatement.getGroupByItemList());
		}
	}
	
	public void transformQuery ( FunctionCalls functionCall) {
		if( functionCall != null) {
			transformQuery(functionCall.getFunctionArguments());
		}
	}
	
	public void transformQuery ( SetOperatorClause setOperatorClause) {
		if( setOperatorClause != null) {
			// The other side of a UNION or INTERSECT is a complete query with its own aliases,
			// hence a separate instance.
			newInstance(setOperatorClause.getSelectQueryStatement());
		}
	}
	
	public void transformQuery ( HavingStatement havingStatement) {
		if( havingStatement != null) {
			transformQuery(havingStatement.getHavingItems());
		}
	}
	
	public void transformQuery ( OrderItem orderItem) {
		if( orderItem != null) {
			transformQuery(orderItem.getOrderSpecifier());
		}
	}
	
	public void transformQuery ( Vector<?> vector) {
		if ( vector != null) {
			// Each element is re-dispatched by its runtime type through the Object overload;
			// elements such as Strings match no branch and are skipped.
			vector.forEach(this::transformQuery);
		}
	}
	
	/**
	 * Chooses the overload from the runtime type; anything not listed is ignored.
	 * OrderByStatement, GroupByStatement, SelectStatement and SetOperatorClause have no branch
	 * here, so they are reached only through the typed calls from
	 * transformQuery(SelectQueryStatement).
	 */
	final void transformQuery ( Object o) {
		if ( o instanceof FromTable) {
			transformQuery((FromTable)o);
		}
		else if ( o instanceof FromClause) {
			transformQuery((FromClause)o);
		}
		else if ( o instanceof SelectQueryStatement) {
			newInstance((SelectQueryStatement)o);
		}
		else if( o instanceof FunctionCalls) {
			transformQuery((FunctionCalls)o);
		}
		else if( o instanceof CaseStatement) {
			transformQuery((CaseStatement)o);
		}
		else if( o instanceof WhenStatement) {
			transformQuery((WhenStatement)o);
		}
		else if ( o instanceof SelectColumn) {
			transformQuery((SelectColumn)o);
		}
		else if ( o instanceof TableColumn) {
			transformQuery((TableColumn)o);
		}
		else if ( o instanceof WhereExpression) {
			transformQuery((WhereExpression)o);
		}
		else if ( o instanceof WhereItem) {
			transformQuery((WhereItem)o);
		}
		else if ( o instanceof WhereColumn) {
			transformQuery((WhereColumn)o);
		}
		else if ( o instanceof Vector<?>) {
			transformQuery((Vector<?>)o);
		}
		else if ( o instanceof HavingStatement) {
			transformQuery((HavingStatement)o);
		}
		else if ( o instanceof OrderItem) {
			transformQuery((OrderItem)o);
		}
	}
	
	/**
	 * Hook that runs after aliasMap is built and before any node is visited.
	 */
	protected void preProcess() {
		
	}
	
	/**
	 * Hook that runs after the whole walk, including nested instances, has finished.
	 */
	protected void postProcess() {
		
	}
	
	private void initJoinExpressions() {
		FromClause fromClause = this.statement.getFromClause();
		if( fromClause != null) {
			// Only FromTable items carry a join condition; other FROM items are skipped.
			for (Object from : fromClause.getFromItemList()) {
				if (from instanceof FromTable) {
					transformQuery(((FromTable) from).getJoinExpression());
				}
			}
		}
	}
	
	/**
	 * Example: FROM "WorkOrder" "wo" gives the entry wo -> WorkOrder. Tables whose name is not a
	 * String, such as subqueries, are skipped, and a repeated alias keeps the last table seen.
	 */
	private static TreeMap<String, String> initAliasMap ( SelectQueryStatement statement) {
		TreeMap<String, String> aliasMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		FromClause fromClause = statement.getFromClause();
		if( fromClause != null) {
			Vector<?> fromItems = fromClause.getFromItemList();
			for( Object fromObject : fromItems) {
				if(fromObject instanceof FromTable) {
					FromTable fromTable = (FromTable) fromObject;
					Object tableNameObject = fromTable.getTableName();
					if (tableNameObject instanceof String) {
						String tableName = (String) tableNameObject;
						tableName = removeQuotes(tableName);
						String aliasName = fromTable.getAliasName();
						if (aliasName != null) {
							aliasMap.put(removeQuotes(aliasName), tableName);
						}
					}
				}
			}
		}
		return aliasMap;
	}
	
	static String removeQuotes ( String string ) {
		// Removes every double quote, not only the outer ones, so "a"."b" becomes a.b; null stays
		// null.
		return string != null ? string.replace("\"", "") : null;
	}

	static boolean equalsIgnoreQuotes ( String string1, String string2) {
		// Both null gives true and exactly one null gives false; "\"WO\"" and "wo" compare equal.
		return (string1 == null && string2 == null) || (string1 != null && string2 != null && removeQuotes(string1).equalsIgnoreCase(removeQuotes(string2)));
	}
	
	/**
	 * Builds LEFT JOIN tableName aliasName ON leftTable.leftColumn = rightTable.rightColumn, with
	 * the condition held as one WhereExpression containing one WhereItem, each column wrapped in
	 * its own one-element vector.
	 */
	static FromTable createNewJoinTable(String tableName, String aliasName, String leftTable, String rightTable, String leftColumn, String rightColumn) {
		FromTable newJoinTable = new FromTable();
		newJoinTable.setTableName(tableName);
		newJoinTable.setAliasName(aliasName);
		newJoinTable.setJoinClause(LEFT_JOIN);
		
		/*** Fragments necessary to form the join condition ***/
		Vector<WhereExpression> newWhereExpressionList = new Vector<WhereExpression>();
		WhereExpression newWhereExpression = new WhereExpression();
		Vector<WhereItem> newWhereItems = new Vector<WhereItem>();
		WhereItem newWhereItem = new WhereItem();
		WhereColumn newRightWhereColumn = new WhereColumn();
		WhereColumn newLeftWhereColumn = new WhereColumn();
		Vector<TableColumn> newRightColumnExpression = new Vector<TableColumn>();
		Vector<TableColumn> newLeftColumnExpression = new Vector<TableColumn>();
		TableColumn newRightTableColumn = new TableColumn();
		TableColumn newLeftTableColumn = new TableColumn();
		
		/*** Constructing the fragments in the required format ***/
		newLeftTableColumn.setTableName(leftTable);
		newLeftTableColumn.setColumnName(leftColumn);
		newRightTableColumn.setTableName(rightTable);
		newRightTableColumn.setColumnName(rightColumn);
		newRightColumnExpression.add(newRightTableColumn);
		newLeftColumnExpression.add(newLeftTableColumn);
		newRightWhereColumn.setColumnExpression(newRightColumnExpression);
		newLeftWhereColumn.setColumnExpression(newLeftColumnExpression);
		
		/*** Constructing the join condition from the fragments ***/
		newWhereItem.setRightWhereExp(newRightWhereColumn);
		newWhereItem.setLeftWhereExp(newLeftWhereColumn);
		newWhereItem.setOperator("=");
		newWhereItems.add(newWhereItem);
		newWhereExpression.setWhereItem(newWhereItems);
		newWhereExpressionList.add(newWhereExpression);
		
		/*** Constructing the actual join table object ***/
		newJoinTable.setJoinExpression(newWhereExpressionList);
		newJoinTable.setOnOrUsingJoin(ON);
		
		return newJoinTable;
	}
	
	/**
	 * The map is created before the file is read, so a missing file caches an empty map. If
	 * reading or parsing fails, the stack trace is printed and entries added before the failure
	 * stay in the cached map.
	 */
	static TreeMap<String, String> readFromUDFFile() {
		if ( udf == null) {
			udf = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			
			try {
				File file = new File(UDF_FILE_PATH);
				if(file.exists()) {
					JSONObject udfJson = new JSONObject(FileUtils.readFileToString(file, UTF_8));
					Iterator<?> iterator = udfJson.keys();
					while(iterator.hasNext()) {
						String key = (String) iterator.next();
						udf.put(key, udfJson.getString(key));
					}
				}
			} 
			catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		return udf;
	}
	
	static boolean containsDoubleQuotes(String string) {
		// Needs a quote at both ends, so a lone "\"" also counts; null gives false.
		return string != null && string.startsWith("\"") && string.endsWith("\"");
	}
	
	/**
	 * Example: wo becomes "wo" and "wo" is returned unchanged; null becomes the text "null" in
	 * quotes through string concatenation.
	 */
	static String addDoubleQuotes(String string) {
		if( !containsDoubleQuotes(string)) {
			return "\"" + string + "\"";
		}
		return string;
	}
}

// Stand-in for the outside SQL parse-tree library: parsing is handed on to JSqlParser, whose tree is
// turned into the mutable select-statement tree that the program walks and prints back as SQL.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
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

import java.util.List;
import java.util.Vector;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.TokenMgrException;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

public class SwisSQLAPI
{
	private final String sql;

	public SwisSQLAPI(String sql)
	{
		this.sql = sql;
	}

	/** A SelectQueryStatement; text that is no SQL token throws TokenMgrError. */
	public Object parse() throws ParseException, ConvertException
	{
		Statement statement;
		try
		{
			statement = CCJSqlParserUtil.parse(sql);
		}
		catch (JSQLParserException e)
		{
			for (Throwable cause = e; cause != null; cause = cause.getCause())
			{
				if (cause instanceof TokenMgrException)
				{
					throw new TokenMgrError(cause.getMessage(), e);
				}
			}
			throw new ParseException(e.getMessage(), e);
		}
		if (!(statement instanceof Select))
		{
			throw new ConvertException("Not a SELECT: " + sql);
		}
		return statement((Select) statement);
	}

	private static SelectQueryStatement statement(Select select) throws ConvertException
	{
		if (select.getWithItemsList() != null)
		{
			throw new ConvertException("WITH is not read: " + select);
		}
		SelectQueryStatement statement;
		SelectQueryStatement last;
		if (select instanceof ParenthesedSelect)
		{
			statement = last = statement(((ParenthesedSelect) select).getSelect());
		}
		else if (select instanceof SetOperationList)
		{
			SetOperationList setOperations = (SetOperationList) select;
			statement = last = statement(setOperations.getSelects().get(0));
			for (int i = 1; i < setOperations.getSelects().size(); i++)
			{
				SelectQueryStatement next = statement(setOperations.getSelects().get(i));
				last.setSetOperatorClause(new SetOperatorClause(setOperations.getOperations().get(i - 1).toString(), next));
				last = next;
			}
		}
		else if (select instanceof PlainSelect)
		{
			statement = last = plainSelect((PlainSelect) select);
		}
		else
		{
			throw new ConvertException("Not a plain SELECT: " + select);
		}
		if (select.getOrderByElements() != null || select.getLimit() != null || select.getOffset() != null)
		{
			Vector<OrderItem> orderItems = new Vector<>();
			for (OrderByElement element : select.getOrderByElements() == null ? List.<OrderByElement>of() : select.getOrderByElements())
			{
				orderItems.add(new OrderItem(new SelectColumn(parts(element.getExpression()), null), element.isAscDescPresent() ? (element.isAsc() ? "ASC" : "DESC") : null));
			}
			String limit = (select.getLimit() == null ? "" : select.getLimit().toString()) + (select.getOffset() == null ? "" : select.getOffset().toString());
			last.setOrderByAndLimit(orderItems.isEmpty() ? null : new OrderByStatement(orderItems), limit.isEmpty() ? "" : " " + limit.trim());
		}
		return statement;
	}

	private static SelectQueryStatement plainSelect(PlainSelect select) throws ConvertException
	{
		Vector<SelectColumn> selectItems = new Vector<>();
		for (SelectItem<?> item : select.getSelectItems())
		{
			selectItems.add(new SelectColumn(parts(item.getExpression()), item.getAlias() == null ? null : item.getAlias().getName()));
		}
		FromClause fromClause = null;
		if (select.getFromItem() != null)
		{
			fromClause = new FromClause();
			fromClause.getFromItemList().add(fromTable(select.getFromItem()));
			for (Join join : select.getJoins() == null ? List.<Join>of() : select.getJoins())
			{
				if (!join.getUsingColumns().isEmpty() || join.getOnExpressions().size() > 1)
				{
					throw new ConvertException("Only a join with one ON condition is read: " + join);
				}
				FromTable joined = fromTable(join.getRightItem());
				if (!join.isSimple())
				{
					joined.setJoinClause(joinClause(join));
				}
				if (!join.getOnExpressions().isEmpty())
				{
					joined.setOnOrUsingJoin("ON");
					joined.setJoinExpression(new Vector<>(List.of(where(join.getOnExpression()))));
				}
				fromClause.getFromItemList().add(joined);
			}
		}
		Vector<SelectColumn> groupByItems = new Vector<>();
		if (select.getGroupBy() != null)
		{
			for (Object expression : select.getGroupBy().getGroupByExpressionList())
			{
				groupByItems.add(new SelectColumn(parts((Expression) expression), null));
			}
		}
		return new SelectQueryStatement(new SelectStatement(select.getDistinct() == null ? null : select.getDistinct().toString(), selectItems), fromClause,
			select.getWhere() == null ? null : where(select.getWhere()), groupByItems.isEmpty() ? null : new GroupByStatement(groupByItems),
			select.getHaving() == null ? null : new HavingStatement(where(select.getHaving())));
	}

	private static FromTable fromTable(FromItem item) throws ConvertException
	{
		FromTable fromTable = new FromTable();
		if (item instanceof Table)
		{
			fromTable.setTableName(((Table) item).getFullyQualifiedName());
		}
		else if (item instanceof ParenthesedSelect)
		{
			fromTable.setTableName(statement(((ParenthesedSelect) item).getSelect()));
		}
		else
		{
			throw new ConvertException("Only a table or a sub-query is read in FROM: " + item);
		}
		fromTable.setAliasName(item.getAlias() == null ? null : item.getAlias().getName());
		return fromTable;
	}

	private static String joinClause(Join join)
	{
		return (join.isNatural() ? "NATURAL " : "") + (join.isLeft() ? "LEFT " : "") + (join.isRight() ? "RIGHT " : "") + (join.isFull() ? "FULL " : "")
			+ (join.isOuter() ? "OUTER " : "") + (join.isInner() ? "INNER " : "") + (join.isCross() ? "CROSS " : "") + "JOIN";
	}

	/** A condition: its AND and OR are flattened; parentheses stand as parts of an item. */
	private static WhereExpression where(Expression expression) throws ConvertException
	{
		if (expression instanceof AndExpression || expression instanceof OrExpression)
		{
			BinaryExpression binary = (BinaryExpression) expression;
			WhereExpression where = where(binary.getLeftExpression());
			where.add(binary.getStringExpression(), where(binary.getRightExpression()));
			return where;
		}
		WhereItem item = new WhereItem();
		Expression left = expression;
		Expression right = null;
		String operator = null;
		if (expression instanceof ComparisonOperator || expression instanceof LikeExpression)
		{
			BinaryExpression binary = (BinaryExpression) expression;
			left = binary.getLeftExpression();
			right = binary.getRightExpression();
			operator = expression instanceof LikeExpression ? (((LikeExpression) expression).isNot() ? "NOT " : "") + ((LikeExpression) expression).getLikeKeyWord() : binary.getStringExpression();
		}
		else if (expression instanceof InExpression)
		{
			InExpression in = (InExpression) expression;
			left = in.getLeftExpression();
			right = in.getRightExpression();
			operator = in.isNot() ? "NOT IN" : "IN";
		}
		else if (expression instanceof IsNullExpression)
		{
			left = ((IsNullExpression) expression).getLeftExpression();
			operator = ((IsNullExpression) expression).isNot() ? "IS NOT NULL" : "IS NULL";
		}
		else if (expression instanceof Between)
		{
			Between between = (Between) expression;
			left = between.getLeftExpression();
			operator = between.isNot() ? "NOT BETWEEN" : "BETWEEN";
			Vector<Object> range = parts(between.getBetweenExpressionStart());
			range.add("AND");
			range.addAll(parts(between.getBetweenExpressionEnd()));
			item.setRightWhereExp(whereColumn(range));
		}
		else if (expression instanceof ExistsExpression || expression instanceof NotExpression)
		{
			left = null;
			right = expression instanceof NotExpression ? ((NotExpression) expression).getExpression() : ((ExistsExpression) expression).getRightExpression();
			operator = expression instanceof NotExpression ? "NOT" : ((ExistsExpression) expression).isNot() ? "NOT EXISTS" : "EXISTS";
		}
		item.setOperator(operator);
		if (left != null)
		{
			item.setLeftWhereExp(whereColumn(parts(left)));
		}
		if (right instanceof ParenthesedSelect)
		{
			item.setRightWhereSubQuery(statement(((ParenthesedSelect) right).getSelect()));
		}
		else if (right != null)
		{
			item.setRightWhereExp(whereColumn(parts(right)));
		}
		WhereExpression where = new WhereExpression();
		where.getWhereItems().add(item);
		return where;
	}

	private static WhereColumn whereColumn(Vector<Object> parts)
	{
		WhereColumn column = new WhereColumn();
		column.setColumnExpression(parts);
		return column;
	}

	/** An expression as parts; what holds no column, function, CASE or sub-query stays text. */
	private static Vector<Object> parts(Expression expression) throws ConvertException
	{
		Vector<Object> parts = new Vector<>();
		if (expression instanceof Column || expression instanceof AllTableColumns)
		{
			Table table = expression instanceof Column ? ((Column) expression).getTable() : ((AllTableColumns) expression).getTable();
			TableColumn column = new TableColumn();
			column.setTableName(table == null || table.getName() == null ? null : table.getFullyQualifiedName());
			column.setColumnName(expression instanceof Column ? ((Column) expression).getColumnName() : "*");
			parts.add(column);
		}
		else if (expression instanceof Function)
		{
			Function function = (Function) expression;
			Vector<SelectColumn> arguments = new Vector<>();
			for (Expression argument : function.getParameters() == null ? List.<Expression>of() : function.getParameters())
			{
				arguments.add(new SelectColumn(parts(argument), null));
			}
			if (function.isAllColumns() && arguments.isEmpty())
			{
				arguments.add(new SelectColumn(new Vector<>(List.of("*")), null));
			}
			if (function.isDistinct())
			{
				arguments.get(0).getColumnExpression().add(0, "DISTINCT");
			}
			parts.add(new FunctionCalls(function.getName(), arguments));
		}
		else if (expression instanceof CaseExpression)
		{
			CaseExpression caseExpression = (CaseExpression) expression;
			Vector<WhenStatement> whens = new Vector<>();
			for (WhenClause when : caseExpression.getWhenClauses())
			{
				whens.add(new WhenStatement(where(when.getWhenExpression()), new SelectColumn(parts(when.getThenExpression()), null)));
			}
			parts.add(new CaseStatement(caseExpression.getSwitchExpression() == null ? null : new SelectColumn(parts(caseExpression.getSwitchExpression()), null), whens,
				caseExpression.getElseExpression() == null ? null : new SelectColumn(parts(caseExpression.getElseExpression()), null)));
		}
		else if (expression instanceof ParenthesedSelect || expression instanceof Parenthesis || expression instanceof ParenthesedExpressionList)
		{
			parts.add("(");
			if (expression instanceof ParenthesedSelect)
			{
				parts.add(statement(((ParenthesedSelect) expression).getSelect()));
			}
			else if (expression instanceof Parenthesis)
			{
				parts.addAll(parts(((Parenthesis) expression).getExpression()));
			}
			else
			{
				for (Object element : (ExpressionList<?>) expression)
				{
					if (parts.size() > 1)
					{
						parts.add(",");
					}
					parts.addAll(parts((Expression) element));
				}
			}
			parts.add(")");
		}
		else if (expression instanceof AndExpression || expression instanceof OrExpression || expression instanceof ComparisonOperator || expression instanceof LikeExpression
			|| expression instanceof InExpression || expression instanceof IsNullExpression || expression instanceof Between || expression instanceof ExistsExpression
			|| expression instanceof NotExpression)
		{
			parts.add(where(expression));
		}
		else if (expression instanceof BinaryExpression)
		{
			parts.addAll(parts(((BinaryExpression) expression).getLeftExpression()));
			parts.add(((BinaryExpression) expression).getStringExpression());
			parts.addAll(parts(((BinaryExpression) expression).getRightExpression()));
		}
		else if (expression instanceof SignedExpression)
		{
			parts.add(String.valueOf(((SignedExpression) expression).getSign()));
			parts.addAll(parts(((SignedExpression) expression).getExpression()));
		}
		else
		{
			parts.add(expression.toString());
		}
		return parts;
	}
}

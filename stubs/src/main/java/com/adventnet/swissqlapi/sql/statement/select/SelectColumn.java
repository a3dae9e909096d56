// Stand-in for the outside SQL parse-tree library: one expression (a select item, a function argument,
// an ORDER BY or GROUP BY item) as a list of parts: TableColumn, FunctionCalls, CaseStatement,
// SelectQueryStatement, WhereExpression, and text (operators, literals, parentheses).
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Collection;
import java.util.Vector;
import java.util.stream.Collectors;

public class SelectColumn
{
	private final Vector<Object> columnExpression;
	private final String aliasName;

	public SelectColumn(Vector<Object> columnExpression, String aliasName)
	{
		this.columnExpression = columnExpression;
		this.aliasName = aliasName;
	}

	public Vector<Object> getColumnExpression()
	{
		return columnExpression;
	}

	@Override
	public String toString()
	{
		return join(columnExpression, " ") + (aliasName == null ? "" : " AS " + aliasName);
	}

	/** The parts' text with the separator between them. */
	public static String join(Collection<?> parts, String separator)
	{
		return parts.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}
}

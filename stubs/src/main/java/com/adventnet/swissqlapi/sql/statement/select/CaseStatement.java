// Stand-in for the outside SQL parse-tree library: CASE [value] WHEN .. THEN .. [ELSE ..] END.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;

import java.util.Vector;

public class CaseStatement
{
	private final SelectColumn caseCondition;
	private final Vector<WhenStatement> whenClauseList;
	private final SelectColumn elseStatement;

	public CaseStatement(SelectColumn caseCondition, Vector<WhenStatement> whenClauseList, SelectColumn elseStatement)
	{
		this.caseCondition = caseCondition;
		this.whenClauseList = whenClauseList;
		this.elseStatement = elseStatement;
	}

	public SelectColumn getCaseCondition()
	{
		return caseCondition;
	}

	public Vector<WhenStatement> getWhenClauseList()
	{
		return whenClauseList;
	}

	public SelectColumn getElseStatement()
	{
		return elseStatement;
	}

	/** The parser puts no function call on a CASE: a function in it stands in its parts. */
	public FunctionCalls getFunctionCall()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "CASE" + (caseCondition == null ? "" : " " + caseCondition) + " " + SelectColumn.join(whenClauseList, " ") + (elseStatement == null ? "" : " ELSE " + elseStatement) + " END";
	}
}

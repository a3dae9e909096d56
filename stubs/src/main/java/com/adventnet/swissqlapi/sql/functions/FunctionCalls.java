// Stand-in for the outside SQL parse-tree library: a function call, each argument a SelectColumn.
package com.adventnet.swissqlapi.sql.functions;

import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;

import java.util.Vector;

public class FunctionCalls
{
	private final String functionName;
	private final Vector<SelectColumn> functionArguments;

	public FunctionCalls(String functionName, Vector<SelectColumn> functionArguments)
	{
		this.functionName = functionName;
		this.functionArguments = functionArguments;
	}

	public Vector<SelectColumn> getFunctionArguments()
	{
		return functionArguments;
	}

	@Override
	public String toString()
	{
		return functionName + "(" + SelectColumn.join(functionArguments, ", ") + ")";
	}
}

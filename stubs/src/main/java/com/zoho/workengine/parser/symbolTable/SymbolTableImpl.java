// Stand-in for the outside scripting engine, which no registry serves: the host program's table of the functions a script
// may call, and its user's date format and time zone. A call of a function by name asks
// populateFunctionDetails for the function: its "executeContent" (the script) among others.
package com.zoho.workengine.parser.symbolTable;

import java.util.Hashtable;

public abstract class SymbolTableImpl
{
	public abstract String getDateFormat();

	public abstract String getTimeZone();

	public abstract Hashtable<String, Object> getFunction(Long functionID);

	public abstract Hashtable<String, Object> getFunction(String functionName, String nameSpace);

	/** The function of the name, loaded where the table loads functions; by default those it holds. */
	public Hashtable<String, Object> populateFunctionDetails(String appOrNameSpaceOrVarName, String functionName, String nameSpace) throws Exception
	{
		return getFunction(functionName, nameSpace);
	}
}

/*
 * Implements the engine's FunctionEngine contract for calls between custom functions; it is built
 * with a ConnectionInterface and declares no fields or methods of its own.
 */
package com.calvodex.deluge.onpremise.function.userdefined;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;

/**
 * The engine of calls of other custom functions, over the run's connections; the functions are
 * found through the run's symbol table (OnPremiseSymbolTableImpl).
 */
public class OnPremiseUserDefinedFunctionEngine implements FunctionEngine
{
	public OnPremiseUserDefinedFunctionEngine(ConnectionInterface connectionInterface)
	{
	}
}

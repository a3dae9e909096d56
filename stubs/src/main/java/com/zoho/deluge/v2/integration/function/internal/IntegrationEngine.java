// Stand-in for the outside scripting engine, which no registry serves: the engine of calls of integrated services over the
// host's connections, but for the blacklisted ones; the stand-in's scripts make none.
package com.zoho.deluge.v2.integration.function.internal;

import java.util.Set;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;

public class IntegrationEngine implements FunctionEngine
{
	public IntegrationEngine(ConnectionInterface connection, Set<FunctionIdentifier> blackListedFunctions)
	{
	}

	/** None, as the stand-in has no integrated services. */
	public static Set<FunctionIdentifier> getDefaultBlackListedFunctions()
	{
		return Set.of();
	}
}

// Stand-in for the outside scripting engine, which no registry serves: the function engines of a run, as one.
package com.zoho.deluge.v2.core.engine.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionEngineFactory implements FunctionEngine
{
	private final List<FunctionEngine> engines = new ArrayList<>();

	public void addFunctionEngine(FunctionEngine engine)
	{
		engines.add(engine);
	}
}

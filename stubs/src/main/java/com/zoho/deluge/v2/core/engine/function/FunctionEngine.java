// Stand-in for the outside scripting engine, which no registry serves: an engine of functions that
// scripts may call; the stand-in calls the host's functions through its symbol table.
package com.zoho.deluge.v2.core.engine.function;

public interface FunctionEngine
{
}

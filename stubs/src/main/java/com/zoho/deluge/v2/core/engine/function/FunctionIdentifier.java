// Stand-in for the outside scripting engine, which no registry serves: the name of a function of
// an engine.
package com.zoho.deluge.v2.core.engine.function;

public class FunctionIdentifier
{
}

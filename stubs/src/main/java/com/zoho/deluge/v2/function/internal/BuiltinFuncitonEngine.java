// Stand-in for the outside scripting engine, which no registry serves: the engine of built-in
// functions; the stand-in's scripts know only a map's get.
package com.zoho.deluge.v2.function.internal;

import com.zoho.deluge.v2.core.engine.function.FunctionEngine;

public class BuiltinFuncitonEngine implements FunctionEngine
{
}

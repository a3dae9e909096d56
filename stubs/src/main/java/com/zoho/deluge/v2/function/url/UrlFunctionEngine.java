// Stand-in for the outside scripting engine, which no registry serves: the engine of URL calls,
// which the stand-in's scripts do not make.
package com.zoho.deluge.v2.function.url;

import com.zoho.deluge.v2.core.engine.function.FunctionEngine;

public class UrlFunctionEngine implements FunctionEngine
{
}

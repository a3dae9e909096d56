// Stand-in for the outside scripting engine, which no registry serves: what validation found in a function, its parameters
// by name with their types.
package com.zoho.workengine.parser.symbolTable;

import java.util.LinkedHashMap;

public class WorkFlowSymbolTable extends LinkedHashMap<String, String>
{
}

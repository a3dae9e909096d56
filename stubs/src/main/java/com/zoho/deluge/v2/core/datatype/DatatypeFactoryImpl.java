// Stand-in for the outside scripting engine, which no registry serves: the engine's factory of
// data type values; the stand-in makes its values itself.
package com.zoho.deluge.v2.core.datatype;

public class DatatypeFactoryImpl
{
}

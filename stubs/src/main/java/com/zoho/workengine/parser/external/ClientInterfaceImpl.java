// Stand-in for the outside scripting engine, which no registry serves: the host program's side of a validation, which the
// host extends; the stand-in asks nothing of it.
package com.zoho.workengine.parser.external;

public class ClientInterfaceImpl
{
}

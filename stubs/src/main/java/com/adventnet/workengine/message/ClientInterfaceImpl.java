// Stand-in for the outside scripting engine, which no registry serves: the host program's side of an execution, made with its
// system properties, which the host extends; the stand-in asks nothing of it.
package com.adventnet.workengine.message;

import com.zoho.deluge.livedata.SystemProperties;

public class ClientInterfaceImpl
{
	public ClientInterfaceImpl(SystemProperties systemProperties)
	{
	}
}

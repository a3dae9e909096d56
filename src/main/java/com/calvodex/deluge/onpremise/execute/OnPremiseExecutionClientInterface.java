/*
 * Extends the work engine's message ClientInterfaceImpl, handing the run's
 * OnPremiseSystemPropertiesImpl straight to the parent constructor and adding nothing else.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.workengine.message.ClientInterfaceImpl;

/**
 * The program's side of a run of a custom function, with the run's settings.
 */
public class OnPremiseExecutionClientInterface extends ClientInterfaceImpl
{
	public OnPremiseExecutionClientInterface(OnPremiseSystemPropertiesImpl systemProperties)
	{
		super(systemProperties);
	}
}

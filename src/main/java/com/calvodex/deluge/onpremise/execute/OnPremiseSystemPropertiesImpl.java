/*
 * Holds one run's execution details in a string-keyed map that the engine reads through the
 * SystemProperties contract.
 */
package com.calvodex.deluge.onpremise.execute;

import java.util.HashMap;

import com.zoho.deluge.livedata.SystemProperties;

/**
 * The settings of one run of a custom function, handed to the engine with its external and client
 * interfaces: its execution details (the custom headers of the run, among others).
 */
public class OnPremiseSystemPropertiesImpl implements SystemProperties
{
	private final HashMap<String, Object> delugeExecutionDetails = new HashMap<>();

	/**
	 * The live map: callers add details by putting entries on it, since there is no setter.
	 */
	public HashMap<String, Object> getDelugeExecutionDetails()
	{
		return delugeExecutionDetails;
	}
}

/*
 * Collects the integration's sync values for the report pages: whether the add-on is integrated,
 * its server address and the last sync time, each read from the AnalyticsIntegration settings. One
 * shared instance serves all callers.
 */
package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;

import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

/**
 * Synchronisation with the analytics server. The report pages read its values in the service-desk build only: whether the
 * analytics add-on is integrated, its server and the last sync, as far as set.
 */
public class SyncOperations
{
	private static final SyncOperations SYNC_OPERATIONS = new SyncOperations();

	public static SyncOperations getInstance()
	{
		return SYNC_OPERATIONS;
	}

	public HashMap getDynamicValues() throws Exception
	{
		HashMap<String, String> values = new HashMap<>();
		for (String key : new String[] {ZRMEHandlerConstant.INTEGRATED_AP, ZRMEHandlerConstant.APLUS_SERVER_URL, "LastSyncTime"})
		{
			// Unset settings are left out rather than mapped to null, so an empty map means
			// nothing is set; each set value is read twice.
			if (ConfigurationInterface.getConfigDetails(key) != null)
			{
				values.put(key, ConfigurationInterface.getConfigDetails(key));
			}
		}
		return values;
	}
}

package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;

/**
 * Synchronisation with the analytics server. Its values come with the analytics integration; until
 * then there are none. The report pages read them in the service-desk build only.
 */
public class SyncOperations
{
	private static final SyncOperations SYNC_OPERATIONS = new SyncOperations();

	public static SyncOperations getInstance()
	{
		return SYNC_OPERATIONS;
	}

	public HashMap getDynamicValues()
	{
		return new HashMap();
	}
}

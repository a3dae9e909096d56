/*
 * A singleton that inherits the servicedesk DataAccessUtil's reads (get), used across the v3 code,
 * and adds updates by UpdateQuery.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * The program's door to the persistence framework as the v3 code names it, with updates by query.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil
{
	private static final DataAccessUtil DATA_ACCESS_UTIL = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return DATA_ACCESS_UTIL;
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		// The query is passed straight to DataAccess.update, and its int result is returned
		// unchanged.
		return DataAccess.update(query);
	}
}

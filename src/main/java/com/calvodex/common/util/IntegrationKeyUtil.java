package com.calvodex.common.util;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The integration (technician API) keys of the request's portal, kept encrypted in IntegrationKeyDefinition.
 */
public class IntegrationKeyUtil
{
	private static final IntegrationKeyUtil INTEGRATION_KEY_UTIL = new IntegrationKeyUtil();

	public static IntegrationKeyUtil getInstance()
	{
		return INTEGRATION_KEY_UTIL;
	}

	/** The portal's key rows, cached until the table changes. */
	public DataObject getIntegrationKeyCacheDO() throws Exception
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		String cacheKey = "INTEGRATION_KEYS_" + helpdeskId;
		DataObject keys = (DataObject) CacheUtil.getFromCache(cacheKey);
		if (keys == null)
		{
			keys = DataAccessUtil.getInstance().get("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
			CacheUtil.addToCache(cacheKey, keys, List.of("IntegrationKeyDefinition"));
		}
		return keys;
	}
}

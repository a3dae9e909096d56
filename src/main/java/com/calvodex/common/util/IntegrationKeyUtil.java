/*
 * Keeps each portal's integration key rows in a cache, keyed by the portal id from MDHThreadLocal,
 * and mails technicians about expiring keys. The cache read must run on a thread whose portal is
 * set, since that id forms both the cache key and the query. Notification failures are logged and
 * swallowed, so a run over many keys continues past one bad mail.
 */
package com.calvodex.common.util;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The integration (technician API) keys of the request's portal, kept encrypted in IntegrationKeyDefinition.
 */
public class IntegrationKeyUtil
{
	private static final IntegrationKeyUtil INTEGRATION_KEY_UTIL = new IntegrationKeyUtil();
	private static final Logger LOGGER = Logger.getLogger(IntegrationKeyUtil.class.getName());

	public static IntegrationKeyUtil getInstance()
	{
		return INTEGRATION_KEY_UTIL;
	}

	/** The portal's key rows, cached until the table changes. */
	public DataObject getIntegrationKeyCacheDO() throws Exception
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// Portal 3 is cached under "INTEGRATION_KEYS_3"; a thread with no portal uses
		// "INTEGRATION_KEYS_null".
		String cacheKey = "INTEGRATION_KEYS_" + helpdeskId;
		DataObject keys = (DataObject) CacheUtil.getFromCache(cacheKey);
		if (keys == null)
		{
			keys = DataAccessUtil.getInstance().get("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
			CacheUtil.addToCache(cacheKey, keys, List.of("IntegrationKeyDefinition"));
		}
		return keys;
	}

	/**
	 * Mails the key's technician that the key expires soon (type before_expiry) or has expired
	 * (after_expired), naming the key and its last four characters. A mail that can't be sent is
	 * logged.
	 */
	public void sendIntegrationKeyNotifications(String type, Long integrationID, Long technicianID, String name, String key, Long validity)
	{
		try
		{
			// The Long constructor ignores the id, so the texts are in the server's language, not
			// the technician's.
			SDResourceBundle bundle = new SDResourceBundle(technicianID);
			// "abcd1234" shows as "****1234", and a key shorter than four shows whole. A null key
			// or validity throws and is logged. validity is read as milliseconds since the epoch.
			Object[] arguments = {name, "****" + key.substring(Math.max(0, key.length() - 4)), new Date(validity)};
			// The resource keys come from type, such as
			// "sdp.integrationkey.before_expiry.subject". A missing text leaves the key itself as
			// the pattern.
			NotificationFactory.getInstance().sendMailNotificationAsHtml(ServiceDeskUtil.getInstance().getUserEMailID(technicianID), bundle.getString("sdp.integrationkey." + type + ".subject", arguments),
					bundle.getString("sdp.integrationkey." + type + ".content", arguments), null, null);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "The " + type + " notification of the integration key " + integrationID + " could not be sent", e);
		}
	}
}

/*
 * Supplies the trust store module name that MailUtilities keeps for incoming EWS mail signed in
 * with an OAuth token, passing the direction, protocol and auth type to the shared lookup.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;

/**
 * The EWS service of the incoming mail server signed in with an OAuth token; its trust store module is its own module's, known before the EWS library builds its socket registry.
 */
public class IncomingOAuthExchangeService extends CommonExchangeService
{
	@Override
	protected String getCustomTrustStoreModule()
	{
		return MailUtilities.getInstance().getCustomTrustStoreModuleName("incoming", "ews", MailAuthType.OAUTH);
	}
}

/*
 * Supplies the trust store module name that MailUtilities keeps for outgoing EWS mail signed in
 * with a user name and password, passing the direction, protocol and auth type to the shared
 * lookup.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;

/**
 * The EWS service of the outgoing mail server signed in with a user name and password; its trust store module is its own module's, known before the EWS library builds its socket registry.
 */
public class OutgoingBasicExchangeService extends CommonExchangeService
{
	@Override
	protected String getCustomTrustStoreModule()
	{
		return MailUtilities.getInstance().getCustomTrustStoreModuleName("outgoing", "ews", MailAuthType.BASIC);
	}
}

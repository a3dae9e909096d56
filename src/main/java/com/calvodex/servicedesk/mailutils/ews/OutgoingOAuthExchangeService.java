package com.calvodex.servicedesk.mailutils.ews;

/**
 * The EWS service of the outgoing mail server signed in with an OAuth token; its trust store module is the one set on it.
 */
public class OutgoingOAuthExchangeService extends CommonExchangeService
{
	@Override
	protected String getCustomTrustStoreModule()
	{
		return customTrustStoreModule;
	}
}

package com.calvodex.servicedesk.mailutils.ews;

/**
 * The EWS service of the outgoing mail server signed in with a user name and password; its trust store module is the one set on it.
 */
public class OutgoingBasicExchangeService extends CommonExchangeService
{
	@Override
	protected String getCustomTrustStoreModule()
	{
		return customTrustStoreModule;
	}
}

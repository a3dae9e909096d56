/*
 * Gives the analytics server's address and its accounts address from the integration settings; the
 * accounts address falls back to the server address when it is unset.
 */
package com.calvodex.zrmeinteg.config;

import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

/**
 * Where the analytics server is: its address and the address of its accounts (IAM) server, the server's own where none is set.
 */
public class ZRConfigurator
{
	private static final ZRConfigurator ZR_CONFIGURATOR = new ZRConfigurator();

	public static ZRConfigurator getInstance()
	{
		return ZR_CONFIGURATOR;
	}

	public String getServerURL() throws Exception
	{
		return ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.APLUS_SERVER_URL);
	}

	public String getAccountsURL() throws Exception
	{
		String accountsURL = ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.ACCOUNTS_URL);
		// Example: with no ACCOUNTS_URL setting the accounts address is the APLUS_SERVER_URL
		// value, or null when that is unset as well.
		return accountsURL != null ? accountsURL : getServerURL();
	}
}

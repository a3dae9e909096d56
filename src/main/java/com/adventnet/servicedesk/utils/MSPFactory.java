/*
 * Hands out one shared AccountUtil and one shared MSPDeskUtil, each built once when the class
 * loads and returned by the static getters. Every method of both answers as if no account applies.
 * The lookups return null, and the report title and notification form come back exactly as passed.
 * Callers must therefore treat null as no account and no sender.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

import com.calvodex.servicedesk.notification.form.NotificationContentForm;

/**
 * The MSP edition's helpers. This is the standard edition: they answer that there is nothing MSP-specific.
 */
public class MSPFactory
{
	/**
	 * Both instances hold no state, so sharing one across threads and calls changes nothing.
	 */
	private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	public static MSPDeskUtil getMSPDeskUtil()
	{
		return MSP_DESK_UTIL;
	}

	public static AccountUtil getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	public static class AccountUtil
	{
		/** The account a requester belongs to; there are no accounts in the standard edition. */
		public Long getRequesterAccount(Long userId)
		{
			return null;
		}
	}

	public static class MSPDeskUtil
	{
		/** The sender of an account's mails; none in the standard edition. */
		public HashMap getMSPSenderInfo(Long userId)
		{
			return null;
		}

		public HashMap getMSPSenderInfo(String toAddress, String ccAddress)
		{
			return null;
		}

		/** A report's title with the account and site it is filtered by; unchanged in the standard edition. */
		public String handleAccountSiteFilterInReportTitle(String reportTitle, String siteId, String accountId)
		{
			return reportTitle;
		}

		/** The notification form as an account's own settings change it; unchanged in the standard edition. */
		public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm notifyForm, Object bean)
		{
			return notifyForm;
		}
	}
}

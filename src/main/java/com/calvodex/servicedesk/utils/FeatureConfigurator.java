package com.calvodex.servicedesk.utils;

/**
 * The switches of features that are on or off for the whole server.
 */
public class FeatureConfigurator
{
	/** SLA escalations shown as bell and mobile notifications. */
	public static final boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = true;
}

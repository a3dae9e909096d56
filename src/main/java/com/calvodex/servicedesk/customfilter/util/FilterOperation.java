/*
 * CustomFilterUtil maps scopes to the CREATE values and itself asks ADD_FILTER and UPDATE_FILTER.
 */
package com.calvodex.servicedesk.customfilter.util;

/**
 * What a user asks to do with list views, as a module's CustomFilterModuleInterface.isUserPermitted decides it.
 */
public enum FilterOperation
{
	SHOW_ALL, VIEW_FILTER, CREATE_CLOSELY_SHARED_FILTER, CREATE_PUBLIC_FILTER, ADD_FILTER, UPDATE_FILTER, DELETE_FILTER
}

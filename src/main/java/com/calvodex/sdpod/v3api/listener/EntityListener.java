/*
 * Every listener must implement the per-record before and after hooks. The bulk hooks default to
 * doing nothing, so a listener overrides only the ones it needs.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Hooks of an entity around the database write of each record, and around a bulk call.
 */
public interface EntityListener
{
	void beforeDBEvent(EntityEvent event) throws Exception;

	void afterDBEvent(EntityEvent event) throws Exception;

	default void bulkInitiationEvent(EntityEvent event) throws Exception
	{
	}

	default void bulkCompletionEvent(EntityEvent event) throws Exception
	{
	}
}

/*
 * Pairs an event type with a policy type, and is retained at runtime so reflection can read it.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One event a bulk hook is run for, and for which calls.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ListenerEvent
{
	EventType eventType();

	PolicyType policyType();
}

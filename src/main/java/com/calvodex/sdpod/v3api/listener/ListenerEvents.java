/*
 * Holds several ListenerEvent entries on one method. It is retained at runtime and allowed only on
 * methods.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The events a listener's bulk hook is run for; a bulk hook without it is not run.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ListenerEvents
{
	ListenerEvent[] value();
}

/*
 * MARKED_AS_DELETED is a value of its own, so a check against DELETE alone does not see it.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What a v3 call does to a record.
 */
public enum EventType
{
	ADD, UPDATE, DELETE, MARKED_AS_DELETED
}

/*
 * Starts as SUCCESS in EntityMessages and turns to FAILED with the first failure recorded.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Whether a v3 call succeeded.
 */
public enum MessageType
{
	SUCCESS, FAILED
}

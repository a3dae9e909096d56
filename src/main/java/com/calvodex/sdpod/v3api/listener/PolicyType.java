package com.calvodex.sdpod.v3api.listener;

/**
 * The calls a listener event applies to.
 */
public enum PolicyType
{
	ALL
}

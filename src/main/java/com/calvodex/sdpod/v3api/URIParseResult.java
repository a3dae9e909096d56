/*
 * Plain mutable holder that EntityLocator fills while walking a path. entityId stays null for a
 * collection path, and the operation fields stay null when the path names no operation.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A v3 path taken apart: the entity, the record's id, the parent it is reached through, and a
 * convenience operation with its parameter.
 */
public class URIParseResult
{
	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
}

/*
 * Lists the five standard operations, each with the lowercase name that getOperationName returns;
 * for example, GET_LIST gives "get_list".
 */
package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API on an entity.
 */
public enum EntityOperation
{
	ADD("add"), UPDATE("update"), DELETE("delete"), GET("get"), GET_LIST("get_list");

	private final String operationName;

	EntityOperation(String operationName)
	{
		this.operationName = operationName;
	}

	public String getOperationName()
	{
		return operationName;
	}
}

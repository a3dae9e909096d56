/*
 * The single entry point for running one v3 call; implementations fill in the request's response.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Runs v3 calls of an entity; the response goes into the request's result.
 */
public interface APIHandler
{
	void handleAPICall(APIRequest apiRequest) throws Exception;
}

/*
 * Carries one v3 call through its handlers as public fields, built by getInstance from the parsed
 * input. The entity response er is created first and handed to the APIResult. Transient values and
 * pre-DB criteria are plain per-call collections that the hooks share.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One v3 call as the pipeline runs it: what, on which record, by whom, with which input, and its
 * response. Transient values pass facts between the hooks of the call.
 */
public class APIRequest
{
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public NavigationInfo navigationInfo;
	public InputData inputData;
	public Long userId;
	public AuthInfo authInfo;
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public boolean isInternalReq;
	private final Map<String, Object> transientValues = new HashMap<>();
	private final List<Criteria> preDBOperations = new ArrayList<>();

	/**
	 * inputData and its entity must be non-null, since the response is named by entity.getName().
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternalReq, EntityOperation operation)
	{
		APIRequest request = new APIRequest();
		request.inputData = inputData;
		request.entity = inputData.entity;
		request.navigationInfo = navigationInfo;
		request.isInternalReq = isInternalReq;
		request.operation = operation;
		request.er = new EntityOrRelationshipResponse(inputData.entity.getName());
		request.result = new APIResult(request.er);
		// Without a credential, userId and authInfo stay null.
		Credential credential = AuthUtil.getUserCredential();
		if (credential != null)
		{
			request.userId = credential.getUserId();
			request.authInfo = new AuthInfo(credential.getUserId(), credential.getRoles());
		}
		return request;
	}

	public Object getTransientValue(String key)
	{
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value)
	{
		transientValues.put(key, value);
	}

	/** A delete, given by its criteria, to run before the call's own write. */
	public void addToPreDBOperations(Criteria criteria)
	{
		preDBOperations.add(criteria);
	}

	public List<Criteria> getPreDBOperations()
	{
		// Returns the live list, not a copy; criteria added through it count as pre-DB operations.
		return preDBOperations;
	}

	public boolean isFromWebClient()
	{
		// requestPolicy starts as a new APIRequestPolicy, so this reads that object's fromClient
		// unless a caller replaced it.
		return requestPolicy.fromClient;
	}
}

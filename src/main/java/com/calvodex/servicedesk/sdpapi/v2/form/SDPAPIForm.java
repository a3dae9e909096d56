/*
 * Holds the settings of one API call. The operation name and technician are plain values, while
 * authentication keys and status messages build up in the order they are added.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form of a v1/v2 API call: operation, API version, the technician it runs as, and the
 * authentication keys and operation statuses of its response.
 */
public class SDPAPIForm extends ActionForm
{
	private String operationName;
	private final int apiVersion = 1;
	private Long technicianID;
	private final List<String> authenticationResponseKeys = new ArrayList<>();
	private final Map<String, List<Object>> operationStatus = new LinkedHashMap<>();

	public String getOperationName()
	{
		return operationName;
	}

	public void setOperationName(String operationName)
	{
		this.operationName = operationName;
	}

	public int getApiVersion()
	{
		return apiVersion;
	}

	public void setTechnicianID(Long technicianID)
	{
		this.technicianID = technicianID;
	}

	/**
	 * Appends rather than replaces, so each call adds one key and duplicates are kept;
	 * getAuthenticationResponseKeys hands out this same list.
	 */
	public void setAuthenticationResponseKey(String key)
	{
		authenticationResponseKeys.add(key);
	}

	public List<String> getAuthenticationResponseKeys()
	{
		return authenticationResponseKeys;
	}

	public void addOperationStatus(String status, Object message)
	{
		// Messages are grouped under their status, and the list is made on first use. For example,
		// ("failed", a) then ("failed", b) gives the single entry failed=[a, b].
		operationStatus.computeIfAbsent(status, s -> new ArrayList<>()).add(message);
	}
}

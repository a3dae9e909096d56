/*
 * Base of the v1 API module executors. It holds the operation name and technician id fixed at
 * construction, plus a request URL that may be set afterwards; subclasses implement
 * performOperation. SDPAPIUtil.getModuleExecutor builds them reflectively through a public
 * (String, Long) constructor, so every subclass must declare one.
 */
package com.calvodex.servicedesk.sdpapi.executor;

import java.util.ArrayList;

/**
 * A module of the v1 API: performs one operation (add, read, update or delete) of a call, run as a
 * technician. The subclass named for a module in server/conf/sdpapi-modules.properties takes the
 * operation name and technician id in its constructor.
 */
public abstract class SDPAPIModuleExecutor
{
	protected final String operationName;
	protected final Long technicianID;
	/**
	 * Not set by the constructor, so it stays null until setRequestURL is called.
	 */
	protected String requestURL;

	protected SDPAPIModuleExecutor(String operationName, Long technicianID)
	{
		this.operationName = operationName;
		this.technicianID = technicianID;
	}

	public void setRequestURL(String requestURL)
	{
		this.requestURL = requestURL;
	}

	/**
	 * The output document of the operation. The input is the call's XML document (or JSON object),
	 * or null where the call names its record in the URL tokens (module first); params are further
	 * parameters, of which the servlet passes none.
	 */
	public abstract Object performOperation(Object input, ArrayList<String> urlTokenList, Object params) throws Exception;
}

/*
 * Resolves a forward name to a path string by checking an action-local JSON object first and a
 * global JSON object second. An empty ActionForward is returned whenever no path can be found.
 */
package com.calvodex.servicedesk.mvc;

import org.json.JSONObject;

public class ActionMapping
 {
	  JSONObject forwardConfig = null;
	  JSONObject globalForwardConfig = null;

	  public ActionMapping()
	  {
	  }

	  public ActionMapping(JSONObject forwardConfig, JSONObject globalForwardConfig)
	  {
		this.forwardConfig = forwardConfig;
		this.globalForwardConfig = globalForwardConfig;	  
	}
	  
	/**
	 * The local config wins: if both objects define "success", the local value is used and the
	 * global one is never read.
	 */
	public ActionForward findForward(String name)
	{
		// A null or empty name, like an unknown name, yields an empty forward rather than null, so
		// callers always receive an object.
		if (name == null || name.equals(""))
		{
			return new ActionForward();
		}
		if (forwardConfig != null && forwardConfig.has(name) ) 
		{
			return new ActionForward(name, forwardConfig.getString(name));
		}
		if (globalForwardConfig != null && globalForwardConfig.has(name) ) 
		{
			return new ActionForward(name, globalForwardConfig.getString(name));
		}
		return new ActionForward();
    }
}

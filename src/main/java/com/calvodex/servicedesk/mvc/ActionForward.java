/*
 * Holds where an action sends the request next, as ActionServlet reads it: a path that is
 * forwarded to, or redirected to within the application when redirect is true, and no forwarding
 * at all when the path is null.
 */
package com.calvodex.servicedesk.mvc;

public class ActionForward
{
	private String name = null;
	private String path = null;
	/**
	 * False unless the path-and-redirect constructor sets it, so a named forward is dispatched
	 * internally.
	 */
	private boolean redirect = false;

	public ActionForward()
	{
	}

	public ActionForward(String name, String path)
	{
		this.name = name;
		this.path = path;
	}

	public ActionForward(String path, boolean redirect)
	{
		this.path = path;
		this.redirect = redirect;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public boolean getRedirect()
	{
		return redirect;
	}
}

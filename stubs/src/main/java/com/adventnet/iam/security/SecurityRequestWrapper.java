// Stand-in for the outside web-security library: the request as its filter hands it on, with the URL rule it matched.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private final ActionRule urlActionRule;

	public SecurityRequestWrapper(HttpServletRequest request, ActionRule urlActionRule)
	{
		super(request);
		this.urlActionRule = urlActionRule;
	}

	public ActionRule getURLActionRule()
	{
		return urlActionRule;
	}
}

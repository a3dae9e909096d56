// Stand-in for the outside web-security library: the rule that a URL matched, its path pattern and its custom attributes.
package com.adventnet.iam.security;

import java.util.Map;

public class ActionRule
{
	private final String path;
	private final Map<String, String> customAttributes;

	public ActionRule(String path, Map<String, String> customAttributes)
	{
		this.path = path;
		this.customAttributes = customAttributes;
	}

	public String getPath()
	{
		return path;
	}

	public String getCustomAttribute(String name)
	{
		return customAttributes.get(name);
	}
}

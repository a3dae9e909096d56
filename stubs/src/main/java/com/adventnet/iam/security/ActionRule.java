// Stand-in for the outside web-security library: the rule that a URL matched, with its custom attributes.
package com.adventnet.iam.security;

import java.util.Map;

public class ActionRule
{
	private final Map<String, String> customAttributes;

	public ActionRule(Map<String, String> customAttributes)
	{
		this.customAttributes = customAttributes;
	}

	public String getCustomAttribute(String name)
	{
		return customAttributes.get(name);
	}
}

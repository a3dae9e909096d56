package com.calvodex.servicedesk.additionalfields;

/**
 * Field agent for custom modules: the default agent's steps, which module kinds such as
 * associations build on.
 */
public class CustomModuleUDFAgent extends DefaultUDFAgent
{
	public CustomModuleUDFAgent(String category)
	{
		super(category);
	}
}

/*
 * Holds a name and a list of roles exactly as passed to the constructor. Neither one is checked or
 * copied.
 */
package com.calvodex.sdpod.v3api.operation;

import java.util.List;

/**
 * An operation of an entity and the roles that may run it (none named: any signed-in user).
 */
public class Operation
{
	private final String name;
	private final List<String> roles;

	public Operation(String name, List<String> roles)
	{
		this.name = name;
		this.roles = roles;
	}

	public String getName()
	{
		return name;
	}

	public List<String> getRoles()
	{
		return roles;
	}
}

package com.calvodex.sdpod.v3api;

import java.util.List;

/**
 * Who runs a v3 call: the user and the roles of the signed-in credential.
 */
public class AuthInfo
{
	public final Long userId;
	public final List<String> roles;

	public AuthInfo(Long userId, List<String> roles)
	{
		this.userId = userId;
		this.roles = roles;
	}
}

/*
 * Carries who makes the call. userId and roles are fixed when it is built, while parentInfo stays
 * null until a caller assigns it.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Who runs a v3 call: the user and the roles of the signed-in credential, and the parent record the
 * call reaches its entity through.
 */
public class AuthInfo
{
	public final Long userId;
	public final List<String> roles;
	public NavigationInfo parentInfo;

	public AuthInfo(Long userId, List<String> roles)
	{
		this.userId = userId;
		this.roles = roles;
	}
}

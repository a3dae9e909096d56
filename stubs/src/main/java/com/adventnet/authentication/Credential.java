// Stand-in for the outside sign-in service: who is signed in, with the roles of the account.
package com.adventnet.authentication;

import java.util.List;

public class Credential implements java.io.Serializable
{
	private final String loginName;
	private final String domainName;
	private final Long userId;
	private final Long accountId;
	private final List<String> roles;

	public Credential(String loginName, String domainName, Long userId, Long accountId, List<String> roles)
	{
		this.loginName = loginName;
		this.domainName = domainName;
		this.userId = userId;
		this.accountId = accountId;
		this.roles = roles;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public Long getUserId()
	{
		return userId;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public List<String> getRoles()
	{
		return roles;
	}
}

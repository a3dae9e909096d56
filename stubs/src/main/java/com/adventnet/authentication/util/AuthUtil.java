// Stand-in for the outside sign-in service: the signed-in credential of the running thread, and
// the check of a login name and password against AaaLogin and the hash stored in AaaPassword.
package com.adventnet.authentication.util;

import java.security.spec.KeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;

public class AuthUtil
{
	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

	public static Credential getUserCredential()
	{
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential)
	{
		CREDENTIAL.set(credential);
	}

	public static void flushCredentials()
	{
		CREDENTIAL.remove();
	}

	/** The credential of the login, or null where the name is unknown or the password is wrong. */
	public static Credential authenticate(String loginName, String password) throws Exception
	{
		String sql = "SELECT l.USER_ID, p.PASSWORD, p.SALT, p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
				+ " JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID WHERE LOWER(l.NAME) = LOWER(?)";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, loginName);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next() || password == null || !rs.getString(2).equals(hash(password, rs.getString(3), rs.getString(4))))
				{
					return null;
				}
				return getCredential(rs.getLong(1));
			}
		}
	}

	/** The credential of a user: login, account and roles; null where the user has no login. */
	public static Credential getCredential(Long userId) throws Exception
	{
		String sql = "SELECT l.NAME, l.DOMAINNAME, a.ACCOUNT_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.USER_ID = ?";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setLong(1, userId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				String loginName = rs.getString(1);
				String domain = rs.getString(2);
				Long accountId = rs.getLong(3);
				List<String> roles = new ArrayList<>();
				try (PreparedStatement roleQuery = conn.prepareStatement("SELECT r.NAME FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ? ORDER BY r.ROLE_ID"))
				{
					roleQuery.setLong(1, accountId);
					try (ResultSet roleRs = roleQuery.executeQuery())
					{
						while (roleRs.next())
						{
							roles.add(roleRs.getString(1));
						}
					}
				}
				return new Credential(loginName, domain, userId, accountId, roles);
			}
		}
	}

	private static String hash(String password, String salt, String algorithm) throws Exception
	{
		KeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
		return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
	}
}

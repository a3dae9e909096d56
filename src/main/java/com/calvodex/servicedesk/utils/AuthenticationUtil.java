/*
 * Answers two sign-in questions from shared server services. The first is whether any session row
 * exists for a user, found by joining sessions to accounts and logins. The second is the OAuth
 * callback address, built from the server's address.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Facts of sign-in: whether a user has a signed-in web session, and where OAuth providers send users back.
 */
public class AuthenticationUtil
{
	/** Whether the user has a session recorded in AaaAccSession. */
	public static boolean isUserLoggedin(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		// Sessions hold account ids and accounts hold login ids, so two inner joins are needed to
		// reach the login's USER_ID.
		query.addJoin(new Join("AaaAccSession", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		// The result holds the session table only when some row matched, so one session or many
		// both give true.
		return DataAccessUtil.getInstance().get(query).containsTable("AaaAccSession");
	}

	/** The server's OAuth redirect address: the server's address + /AppOauthRedirect. */
	public static String getRedirectUri() throws Exception
	{
		// The server address is taken to have no trailing slash.
		return ServiceDeskUtil.getInstance().getServerURL() + "/AppOauthRedirect";
	}
}

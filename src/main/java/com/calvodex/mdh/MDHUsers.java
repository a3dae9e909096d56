/*
 * Answers user questions over PortalUsers and the authentication tables from one shared instance.
 * It queries the database on every call with no caching, and errors propagate to the caller.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The users of the portals (PortalUsers) and which of them are technicians.
 */
public class MDHUsers
{
	private static final MDHUsers MDH_USERS = new MDHUsers();

	public static MDHUsers getInstance()
	{
		return MDH_USERS;
	}

	/** The id of the user's account (AaaAccount through AaaLogin), or null where the user has none. */
	public Long getAccountId(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
		// AaaAccount and AaaLogin are inner-joined on LOGIN_ID so the account can be found by the
		// login's USER_ID; a user with no login or no account gives no row.
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		Row account = DataAccessUtil.getInstance().get(query).getRow("AaaAccount");
		return account == null ? null : account.getLong("ACCOUNT_ID");
	}

	/** Whether the user is a technician of the request's portal. */
	public boolean isPortalTechnician(Long userId) throws Exception
	{
		// All three conditions must hold on one row: the user, the thread's current portal and the
		// technician flag. A user who is a technician only in another portal gets false.
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("PortalUsers", "ISTECHNICIAN"), Boolean.TRUE, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("PortalUsers", criteria).containsTable("PortalUsers");
	}
}

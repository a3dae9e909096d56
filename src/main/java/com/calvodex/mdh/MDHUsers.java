package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

	/** Whether the user is a technician of the request's portal. */
	public boolean isPortalTechnician(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("PortalUsers", "ISTECHNICIAN"), Boolean.TRUE, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("PortalUsers", criteria).containsTable("PortalUsers");
	}
}

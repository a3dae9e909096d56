/*
 * Before a personalization is written, rewrites its key with a user id suffix and sets the owner
 * and the helpdesk. It then queues a pre-write step that matches the new key and the user. The
 * after hook does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A user's personalization (UserPersonalize) is kept under its key with the user's id
 * ("report-reorder_5"), as PersonalizationUtil reads it, in the portal of the call; a new one takes
 * the place of the user's earlier one of the same key.
 */
public class PersonalizationListener implements EntityListener
{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EntityBeanObject bean = event.new_beanobj;
		// For example, key report-reorder from user 5 becomes report-reorder_5. The suffix is
		// added on every call, so the input must give the bare key.
		String key = bean.getString("key") + "_" + event.request.userId;
		bean.put("key", key);
		bean.put("created_by", event.request.userId);
		bean.put("helpdesk", MDHThreadLocal.getHelpdesk());
		// The criteria match the user's existing row of the same suffixed key, and are queued on
		// the request's pre-database operations.
		event.request.addToPreDBOperations(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), event.request.userId, QueryConstants.EQUAL)));
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
	}
}

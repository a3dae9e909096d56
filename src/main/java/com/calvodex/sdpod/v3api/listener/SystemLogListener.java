/*
 * Deletes an error log entry's attachments before the entry itself is deleted. Other writes pass
 * through untouched.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ErrorLogUtil;

/**
 * The listener of system log entries: before an entry is deleted, its attachments are.
 */
public class SystemLogListener implements EntityListener
{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if (event.getType() == EventType.DELETE)
		{
			// Matches on request.entityId, so the id in the call's path, not one taken from the
			// event's records, selects the attachments.
			ErrorLogUtil.getInstance().deleteErrorLogAttachments(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), event.request.entityId, QueryConstants.EQUAL));
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
	}
}

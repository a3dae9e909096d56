/*
 * Reads and writes the bell notification tables. Callers build a DynamicNotifications row, then
 * one UserNotifications row per user carrying that row's DYNAMICNOTIFICATIONID, and later mark a
 * user's row read or look up the approval and link a notification leads to. A single shared
 * instance serves all callers.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The technician space: the bell notifications of each user (DynamicNotifications, one
 * UserNotifications row a user) and what each kind of notification links to (NotificationAttributes).
 */
public class TechnicianSpaceUtil
{
	private static final TechnicianSpaceUtil TECHNICIAN_SPACE_UTIL = new TechnicianSpaceUtil();

	public static TechnicianSpaceUtil getInstance()
	{
		return TECHNICIAN_SPACE_UTIL;
	}

	/** The technician space is part of every edition of this server. */
	public boolean isTSEnabled()
	{
		// This always returns true, so checks on it never turn the technician space off.
		return true;
	}

	public void markNotificationAsRead(Long notificationId, Long userId) throws Exception
	{
		UpdateQueryImpl query = new UpdateQueryImpl("UserNotifications");
		query.setUpdateColumn("ISREAD", Boolean.TRUE);
		// Both columns must match, so only this user's row for the notification is marked; other
		// users' copies stay unread, and no row changes when the pair does not exist.
		query.setCriteria(new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL)));
		ResourcesUtil.getInstance().update(query);
	}

	/** The NotificationAttributes row of the kind: MESSAGE_URL_KEY, the bundle key of its link, and ISCOMMONNOTIFICATION. */
	public Row getRedirectUrlForNotification(String notifyType) throws Exception
	{
		return DataAccessUtil.getInstance().get("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType, QueryConstants.EQUAL))
				.getRow("NotificationAttributes");
	}

	/** The approval of the record that awaits the signed-in user, or null. */
	public Long getApprovalIdForUser(Long moduleId) throws Exception
	{
		// The approver is the user signed in on the calling thread, so the same record gives
		// different answers to different users.
		return (Long) DBUtilities.getInstance().getResultObject("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "MODULEID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)), "APPROVALID");
	}

	/** A new notification of the kind on the record; its id is taken at once, for the users' rows. userId: who caused it. */
	public static Row getDynamicNotificationRow(Long moduleId, String module, long notifyTime, String notifyType, Long userId)
	{
		Row row = new Row("DynamicNotifications");
		row.set("MODULE", module);
		row.set("MODULEID", moduleId);
		// NOTIFY_TIME holds whatever time the caller gives, unchanged.
		row.set("NOTIFY_TIME", notifyTime);
		row.set("NOTIFY_TYPE", notifyType);
		row.get("DYNAMICNOTIFICATIONID");
		return row;
	}

	public static Row getUserNotificationRow(Object notificationId, Long userId, boolean isRead)
	{
		Row row = new Row("UserNotifications");
		// The id should be the one taken from the DynamicNotifications row, so that both rows
		// refer to the same notification.
		row.set("DYNAMICNOTIFICATIONID", notificationId);
		row.set("USERID", userId);
		row.set("ISREAD", isRead);
		return row;
	}
}

/*
 * Reads the stored settings of a notification kind into a NotificationContentForm, through a
 * shared singleton with no state of its own.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

/**
 * The set-up of each kind of notification.
 */
public class NotifyUtil
{
	private static final NotifyUtil NOTIFY_UTIL = new NotifyUtil();

	public static NotifyUtil getInstance()
	{
		return NOTIFY_UTIL;
	}

	/** The NotificationTemplate of the kind; a kind not set up is off. */
	public NotificationContentForm getNotificationDetailsForm(String notificationType) throws Exception
	{
		// Looks up NotificationTemplate rows whose NOTIFICATIONTYPE equals the kind and takes that
		// table's row from the result.
		Row row = DataAccessUtil.getInstance().get("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL))
				.getRow("NotificationTemplate");
		if (row == null)
		{
			// No row gives a disabled form with null subject, content, mode and property, so
			// callers always get a form back.
			return new NotificationContentForm(false, null, null, null, null, false);
		}
		return new NotificationContentForm(row.getBoolean("ISENABLED"), row.getString("SUBJECT"), row.getString("CONTENT"), row.getString("NOTIFYMODE"), row.getString("EMAILPROPERTY"),
				row.getBoolean("ISDUPLICATEADDRESSALLOWED"));
	}
}

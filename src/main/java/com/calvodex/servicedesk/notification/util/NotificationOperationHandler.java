/*
 * Relays freshly written bell notifications: addNotificationDO passes only data objects holding
 * both notification tables on to updateUserNotificationsCache. That method records each user and
 * notification pair in an in-memory set, sends a socket message only for pairs not seen before,
 * and then triggers one mobile push for the whole data object if anything was new.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the bell notifications of committed writes to their users: a message on each user's
 * sockets and a push to the mobile app. The cache keeps the notifications each user was given, so
 * that a notification reaches its user once.
 */
public class NotificationOperationHandler
{
	private static final NotificationOperationHandler NOTIFICATION_OPERATION_HANDLER = new NotificationOperationHandler();
	/**
	 * Maps a user id to the notification ids already delivered to that user; it is shared by all
	 * threads and entries are only ever added.
	 */
	private final Map<Long, Set<Object>> userNotifications = new ConcurrentHashMap<>();

	public static NotificationOperationHandler getInstance()
	{
		return NOTIFICATION_OPERATION_HANDLER;
	}

	public void addNotificationDO(DataObject dataObject, Persistence persistence) throws Exception
	{
		// Data objects holding one table but not the other are ignored.
		if (dataObject.containsTable("DynamicNotifications") && dataObject.containsTable("UserNotifications"))
		{
			updateUserNotificationsCache(dataObject);
		}
	}

	public void updateUserNotificationsCache(DataObject notificationDO) throws Exception
	{
		boolean isNew = false;
		for (Iterator<Row> rows = notificationDO.getRows("UserNotifications"); rows.hasNext();)
		{
			Row row = rows.next();
			Long userId = (Long) row.get("USERID");
			Object notificationId = row.get("DYNAMICNOTIFICATIONID");
			// add is true only the first time a pair is seen; with rows (u1,n7) and (u2,n7), where
			// n7 already went to u1, only u2 gets a message.
			if (userNotifications.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(notificationId))
			{
				isNew = true;
				// The socket message lives 5 seconds and has no sender, so its JSON has no "from"
				// key.
				NotificationServlet.sendUserMessage(String.valueOf(userId), new Message(String.valueOf(notificationId), 5000L, null, "GeneralNotifications", "new_notification", String.valueOf(notificationId)));
			}
		}
		if (isNew)
		{
			// The push goes once, with the whole data object, even when only some of its rows were
			// new.
			NotificationActionInvoker.getInstance().pushNotification(notificationDO);
		}
	}
}

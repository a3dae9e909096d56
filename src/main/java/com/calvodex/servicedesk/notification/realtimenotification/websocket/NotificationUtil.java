/*
 * Keeps a JVM-wide singleton state for real-time notifications: the subscribed and page modules,
 * the signed-in users by id, and the undelivered chat messages per portal. The portal is taken
 * from MDHThreadLocal, so chat storing and expiry work on the calling thread's portal only. The
 * page-view and tech-chat methods keep nothing and exist so callers get fixed answers.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The memory of real-time notifications: the subscribed modules, the signed-in users, and the chat
 * messages kept for users who were not connected, per portal, until they expire. No page of this
 * program registers its viewers (channels) and no tech chat is opened here, so none are kept.
 */
public class NotificationUtil
{
	private static final NotificationUtil INSTANCE = new NotificationUtil();
	private final Set<String> modules = ConcurrentHashMap.newKeySet();
	/**
	 * Page module subscriptions are kept apart from the plain modules, so isModuleEnabled and
	 * isPageModuleEnabled answer independently.
	 */
	private final Set<String> pageModules = ConcurrentHashMap.newKeySet();
	/**
	 * Keyed by user id, one User each, so a user's newer handshake replaces the older session's
	 * entry.
	 */
	private final Map<String, User> users = new ConcurrentHashMap<>();
	/**
	 * Keyed by portal id; each entry is {userId, Message}. The copy-on-write list lets expiry
	 * iterate while other threads add.
	 */
	private final Map<Long, List<Object[]>> chatMessages = new ConcurrentHashMap<>();

	public static NotificationUtil getInstance()
	{
		return INSTANCE;
	}

	public void subscribeModule(String module)
	{
		modules.add(module);
	}

	public void subscribePageModule(String module)
	{
		pageModules.add(module);
	}

	public boolean isModuleEnabled(String module)
	{
		return modules.contains(module);
	}

	public boolean isPageModuleEnabled(String module)
	{
		return pageModules.contains(module);
	}

	public void addUser(User user)
	{
		users.put(user.getId(), user);
	}

	public User getUser(String userId)
	{
		return users.get(userId);
	}

	public ArrayList<String> getLoggedInUsers()
	{
		// A copy, so later sign-ins or removals do not change the returned list.
		return new ArrayList<>(users.keySet());
	}

	/** The users viewing the record of the page module, with the session each views it in: none registered here. */
	public HashMap<String, String> getPageUsersMap(String module, String moduleId)
	{
		// The result is always null, so callers must check for null before use.
		return null;
	}

	/** A user's sessions are those of the sockets in NotificationServlet; nothing more is kept. */
	public void removeUserSessionId(String userId, String sessionId)
	{
	}

	public void removeUserFromMemory(String userId)
	{
		users.remove(userId);
	}

	/** No page views are kept (see above). */
	public void removeUserChannelInfo(String sessionId, String userId)
	{
	}

	/** No tech chats are kept (see above). */
	public void removeUserOpenedTechChats(String userId)
	{
	}

	/** Queues a push of the chat message to the user's mobile app. */
	public void pushChatNotificationToUserMobileDevices(String userId, Message message, User user) throws Exception
	{
		// The message JSON is addressed to userId; the User argument is not read here.
		NotificationActionInvoker.getInstance().pushChatNotification(message.getMessageJSON(userId));
	}

	/** The portal of the thread; the default portal for a thread of none, as a socket's. */
	private Long getHelpdesk()
	{
		// A thread without a portal, such as a socket thread, falls back to the default portal.
		return MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	/** Keeps the chat message for a user who is not connected, in the portal of the thread, until it expires. */
	public void updateUserChatCount(String userId, Message message) throws Exception
	{
		// The portal's list is created on the first message and then kept.
		chatMessages.computeIfAbsent(getHelpdesk(), h -> new CopyOnWriteArrayList<>()).add(new Object[] {userId, message});
	}

	/** Removes the chat messages of the thread's portal that expired before the time; how many. */
	public int removeExpiredChatMessages(long currentTime)
	{
		// A portal with no stored messages gets a throwaway empty list, so nothing is removed and
		// 0 is returned.
		List<Object[]> messages = chatMessages.getOrDefault(getHelpdesk(), new ArrayList<>());
		List<Object[]> expired = new ArrayList<>();
		for (Object[] entry : messages)
		{
			// The comparison is strict: a message with expiry 1,005,000 survives a call with
			// currentTime 1,005,000 and goes at 1,005,001.
			if (((Message) entry[1]).getExpiryTime() < currentTime)
			{
				expired.add(entry);
			}
		}
		// Expired entries are removed together after the scan, rather than one by one while
		// iterating.
		messages.removeAll(expired);
		return expired.size();
	}
}

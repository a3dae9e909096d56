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

import org.json.JSONObject;

/**
 * The memory of real-time notifications: the subscribed modules, the signed-in users with their
 * sessions, who views which page (channel), the tech chats each user has open, and the chat
 * messages kept for users who were not connected, per portal, until they expire.
 */
public class NotificationUtil
{
	private static final NotificationUtil INSTANCE = new NotificationUtil();
	private final Set<String> modules = ConcurrentHashMap.newKeySet();
	private final Set<String> pageModules = ConcurrentHashMap.newKeySet();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> userSessionIds = new ConcurrentHashMap<>();
	private final Map<String, Map<String, HashMap<String, String>>> pageUsers = new ConcurrentHashMap<>();
	private final Map<String, List<String>> openedTechChats = new ConcurrentHashMap<>();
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
		userSessionIds.computeIfAbsent(user.getId(), id -> ConcurrentHashMap.newKeySet()).add(user.getSessionId());
	}

	public User getUser(String userId)
	{
		return users.get(userId);
	}

	public ArrayList<String> getLoggedInUsers()
	{
		return new ArrayList<>(users.keySet());
	}

	/** The users viewing the record of the page module, with the session each views it in; null where none. */
	public HashMap<String, String> getPageUsersMap(String module, String moduleId)
	{
		Map<String, HashMap<String, String>> records = pageUsers.get(module);
		return records == null ? null : records.get(moduleId);
	}

	public void removeUserSessionId(String userId, String sessionId)
	{
		Set<String> sessionIds = userSessionIds.get(userId);
		if (sessionIds != null)
		{
			sessionIds.remove(sessionId);
		}
	}

	public void removeUserFromMemory(String userId)
	{
		users.remove(userId);
		userSessionIds.remove(userId);
	}

	/** Forgets the pages that the user views in the session. */
	public void removeUserChannelInfo(String sessionId, String userId)
	{
		for (Map<String, HashMap<String, String>> records : pageUsers.values())
		{
			for (HashMap<String, String> viewers : records.values())
			{
				viewers.remove(userId, sessionId);
			}
		}
	}

	public void removeUserOpenedTechChats(String userId)
	{
		openedTechChats.remove(userId);
	}

	/** Queues a push of the chat message to the user's mobile app. */
	public void pushChatNotificationToUserMobileDevices(String userId, Message message, User user) throws Exception
	{
		NotificationActionInvoker.getInstance().pushChatNotification(message.getMessageJSON(userId));
	}

	/** The portal of the thread; the default portal for a thread of none, as a socket's. */
	private Long getHelpdesk()
	{
		return MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	/** Keeps the chat message for a user who is not connected, in the portal of the thread, until it expires. */
	public void updateUserChatCount(String userId, Message message) throws Exception
	{
		chatMessages.computeIfAbsent(getHelpdesk(), h -> new CopyOnWriteArrayList<>()).add(new Object[] {userId, message});
	}

	/** Removes the chat messages of the thread's portal that expired before the time; how many. */
	public int removeExpiredChatMessages(long currentTime)
	{
		List<Object[]> messages = chatMessages.getOrDefault(getHelpdesk(), List.of());
		List<Object[]> expired = new ArrayList<>();
		for (Object[] entry : messages)
		{
			if (((Message) entry[1]).getExpiryTime() < currentTime)
			{
				expired.add(entry);
			}
		}
		messages.removeAll(expired);
		return expired.size();
	}
}

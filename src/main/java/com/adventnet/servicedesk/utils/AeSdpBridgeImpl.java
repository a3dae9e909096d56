/*
 * Implements the bridge for the service-desk edition. Each method hands off to the matching server
 * utility: sign-in state, global and approval settings, the in-memory chat store, the persistence
 * layer, or the system log. The two mail methods open the incoming connection through
 * MailUtilities, work on its folders, and always close the store in a finally block. Failures come
 * back as MailException with a numeric code. Project triggers and the push client only write a log
 * line here.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;


/**
 * The service-desk edition's side of the bridge.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());

	/** Online: signed in with a web session. */
	@Override
	public boolean isTechnicianOnline(Long userId, String userType) throws Exception
	{
		return AuthenticationUtil.isUserLoggedin(userId);
	}

	/** GlobalConfig COMMUNICATION_FRAMEWORK/SDP_CHAT, off where absent. */
	@Override
	public boolean isSDPChatEnabled() throws Exception
	{
		// parseBoolean is true only for "true" in any case, so a missing value or any other text
		// means chat is off.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SDP_CHAT", "COMMUNICATION_FRAMEWORK", "false"));
	}

	/** The chat messages of the thread's portal kept in memory that expired before the time; how many. */
	@Override
	public int removeExpiredChatMemoryMessages(long currentTime) throws Exception
	{
		return NotificationUtil.getInstance().removeExpiredChatMessages(currentTime);
	}

	@Override
	public Long getApprovalIdForUser(Long moduleId) throws Exception
	{
		return TechnicianSpaceUtil.getInstance().getApprovalIdForUser(moduleId);
	}

	/**
	 * When to remind the approver of an approval sent at the time: REMIND_AFTER_DAYS of the
	 * approval settings' category (APPROVAL_REMINDER where none is given) later; null where not set.
	 */
	@Override
	public Long getApprovalReminderTime(Long sentTime, String reminderCategory) throws Exception
	{
		String days = ApprovalConfigUtil.getInstance().getApprovalConfigValue("REMIND_AFTER_DAYS", reminderCategory == null ? "APPROVAL_REMINDER" : reminderCategory);
		// Days are turned into milliseconds. With REMIND_AFTER_DAYS "2" and sentTime 1000, the
		// result is 1000 + 2 × 86,400,000 = 172,801,000. A value that is not a number throws
		// NumberFormatException.
		return days == null ? null : sentTime + Long.parseLong(days) * 24 * 60 * 60 * 1000;
	}

	/** The v3 path of the record: /api/v3/{entities}/{id}. */
	@Override
	public String getFullPath(String entityName, Long id) throws Exception
	{
		return "/api/v3/" + Entity.getByName(entityName).getPluralName() + "/" + id;
	}

	/** Who may see what is shared with users, support groups and roles. */
	@Override
	public DefaultAccessControlManager getSDAccessControlManager()
	{
		return DefaultAccessControlManager.getInstance();
	}

	/** Projects have no custom triggers on this server: the event is logged. */
	@Override
	public void invokeProjectCustomTrigger(String entityName, String operation, Long triggerId, EntityBeanObject projectJSON, Map<String, FieldDiff> differingValues, String subEntityName, EntityBeanObject subEntityBean) throws Exception
	{
		LOGGER.log(Level.INFO, "{0} {1} of {2} {3}: no custom trigger", new Object[] {subEntityName, operation, entityName, projectJSON.getId()});
	}

	/** A technician signed out everywhere is no longer shown as available. */
	@Override
	public void deleteTechAvailabilityStatus(Long technicianId) throws Exception
	{
		// Deletes every TechAvailabilityStatus row of the technician, not just one.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
	}

	/**
	 * Whether users who are not signed in may read solutions (GlobalConfig SOLUTIONS_NONLOGIN
	 * SOLUTION_VIEW_NONLOGIN), and the id, where one is given, is a public solution's or a topic's.
	 */
	@Override
	public boolean solutionAuthorizationForNonLogin(Long solutionId) throws Exception
	{
		// Checked first, so when non-login access to solutions is off, the database is never
		// queried.
		if (!NonLoginAPIUtil.isNonLoginSupported("solution"))
		{
			return false;
		}
		Criteria publicSolution = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Solution", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		// A null id allows access as soon as the non-login setting is on. Otherwise a public
		// Solution row is looked for first, and the SolutionTopic table only when none is found.
		return solutionId == null || DataAccessUtil.getInstance().get("Solution", publicSolution).containsTable("Solution")
				|| DataAccessUtil.getInstance().get("SolutionTopic", new Criteria(Column.getColumn("SolutionTopic", "TOPICID"), solutionId, QueryConstants.EQUAL)).containsTable("SolutionTopic");
	}

	/** Nothing left to change: a list without sign-in already asked its query for public solutions only (AbstractEntityHandler.getBeans). */
	@Override
	public void modifySolutionResultForNonLoginUser(Long solutionId, URIParseResult uriParseResult, APIRequest apiRequest) throws Exception
	{
	}

	/**
	 * A plain stand-in for the client of the push service (not rebuilt here): it logs the proxy
	 * (HOST, PORT) the client would connect through, or none.
	 */
	@Override
	public void initApnsClient(HashMap proxyDetails) throws Exception
	{
		LOGGER.log(Level.INFO, "Push client: proxy {0}", proxyDetails == null || proxyDetails.isEmpty() ? "none" : proxyDetails.get("HOST") + ":" + proxyDetails.get("PORT"));
	}

	/** Puts the error in the system log. */
	@Override
	public void notifySystemError(String title, String message) throws Exception
	{
		ServiceDeskUtil.getInstance().populateSystemLog("Notification", "mail", title, message, 1, 2);
	}

	/**
	 * The newest mail of the incoming (javamail) server's inbox: from, to, subject, content.
	 * Refused with 405 where the server is not set up, 406 where it cannot be reached, 407 where the inbox is empty.
	 */
	@Override
	public HashMap<String, String> getSampleMail(String mailServer, String authType) throws Exception
	{
		// A null mail server is taken as the javamail one.
		if (mailServer != null && !"javamail".equals(mailServer))
		{
			throw new MailException("Only the javamail incoming server is set up", 405);
		}
		FetcherConnectionMap connection = MailUtilities.getInstance().getIncomingConnectionMap(true);
		// Any connection result other than 1 counts as failure.
		if (connection.getConnectionResult() != 1L)
		{
			throw new MailException("Could not connect to the inbox", 406);
		}
		Store store = connection.getStoreObject();
		try
		{
			Folder inbox = (Folder) connection.getDefaultFolder();
			// Read-only, so reading the content does not mark the mail as seen.
			inbox.open(Folder.READ_ONLY);
			if (inbox.getMessageCount() == 0)
			{
				throw new MailException("The mailbox is empty", 407);
			}
			// Message numbers start at 1, so the count is the number of the newest mail.
			Message message = inbox.getMessage(inbox.getMessageCount());
			HashMap<String, String> mail = new HashMap<>();
			mail.put("from", String.valueOf(message.getFrom()[0]));
			// A mail with no recipients gives "", and only the first recipient is kept.
			mail.put("to", message.getAllRecipients() == null ? "" : String.valueOf(message.getAllRecipients()[0]));
			mail.put("subject", message.getSubject());
			// A plain-text body is taken as it is; for a Multipart body only the first part is
			// kept. Any other content type throws ClassCastException.
			mail.put("content", String.valueOf(message.getContent() instanceof String ? message.getContent() : ((jakarta.mail.Multipart) message.getContent()).getBodyPart(0).getContent()));
			// false leaves the folder without expunging. On an exception the folder is not closed
			// here, but the finally block still closes the store.
			inbox.close(false);
			return mail;
		}
		finally
		{
			// Runs on every path, the 407 refusal included, so no store stays open.
			store.close();
		}
	}

	/**
	 * Moves the mails of the IMAP error folder back to the inbox: their count as "moved". Refused
	 * with 402 where the inbox cannot be reached, 403 where there is no error folder, 401 where it is empty.
	 */
	@Override
	public HashMap<String, Integer> moveMailsToInbox() throws Exception
	{
		FetcherConnectionMap connection = MailUtilities.getInstance().getIncomingConnectionMap(true);
		// IMAP is required because the error folder lives on the mail server; the result is tested
		// first, so the connection type is read only for a connection that succeeded.
		if (connection.getConnectionResult() != 1L || !connection.isImapConnection())
		{
			throw new MailException("The inbox cannot be reached over IMAP", 402);
		}
		Store store = connection.getStoreObject();
		try
		{
			Folder errorFolder = (Folder) connection.getErrorFolder();
			if (errorFolder == null || !errorFolder.exists())
			{
				throw new MailException("There is no error folder", 403);
			}
			// Read-write, because the mails are flagged DELETED below.
			errorFolder.open(Folder.READ_WRITE);
			Message[] messages = errorFolder.getMessages();
			if (messages.length == 0)
			{
				errorFolder.close(false);
				throw new MailException("The error folder is empty", 401);
			}
			// The copy comes first. If it throws, no mail has been flagged yet, so nothing is lost
			// from the error folder.
			errorFolder.copyMessages(messages, (Folder) connection.getDefaultFolder());
			for (Message message : messages)
			{
				message.setFlag(jakarta.mail.Flags.Flag.DELETED, true);
			}
			// true expunges the flagged mails, which completes the move; before this, the mails
			// exist in both folders.
			errorFolder.close(true);
			HashMap<String, Integer> count = new HashMap<>();
			count.put("moved", messages.length);
			return count;
		}
		finally
		{
			store.close();
		}
	}
}

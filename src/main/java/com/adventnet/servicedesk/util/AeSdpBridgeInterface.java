/*
 * The contract between shared code and the service-desk edition, so the shared code never refers
 * to the implementing class directly. AeSdpBridgeImpl fills it in: technician presence and
 * availability, chat settings and purges, approval reminders, v3 record paths, access control,
 * solution access without sign-in, mail tools, system error notices, the push client, and project
 * triggers.
 */
package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;

/**
 * Operations of the service-desk edition that shared code reaches by loading
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl by name.
 */
public interface AeSdpBridgeInterface
{
	void deleteTechAvailabilityStatus(Long technicianId) throws Exception;

	void notifySystemError(String title, String message) throws Exception;

	/**
	 * Returns the newest inbox mail as from, to, subject and content; failures come back as
	 * exceptions carrying a code.
	 */
	HashMap<String, String> getSampleMail(String mailServer, String authType) throws Exception;

	/**
	 * Returns a map with the number of mails moved back to the inbox under "moved".
	 */
	HashMap<String, Integer> moveMailsToInbox() throws Exception;

	boolean solutionAuthorizationForNonLogin(Long solutionId) throws Exception;

	void modifySolutionResultForNonLoginUser(Long solutionId, URIParseResult uriParseResult, APIRequest apiRequest) throws Exception;

	boolean isTechnicianOnline(Long userId, String userType) throws Exception;

	boolean isSDPChatEnabled() throws Exception;

	/**
	 * Returns how many in-memory chat messages that expired before currentTime were removed.
	 */
	int removeExpiredChatMemoryMessages(long currentTime) throws Exception;

	Long getApprovalIdForUser(Long moduleId) throws Exception;

	/**
	 * Returns sentTime plus the configured reminder delay in milliseconds, or null when no delay
	 * is configured.
	 */
	Long getApprovalReminderTime(Long sentTime, String reminderCategory) throws Exception;

	String getFullPath(String entityName, Long id) throws Exception;

	DefaultAccessControlManager getSDAccessControlManager();

	void initApnsClient(HashMap proxyDetails) throws Exception;

	void invokeProjectCustomTrigger(String entityName, String operation, Long triggerId, EntityBeanObject projectJSON, Map<String, FieldDiff> differingValues, String subEntityName, EntityBeanObject subEntityBean) throws Exception;
}

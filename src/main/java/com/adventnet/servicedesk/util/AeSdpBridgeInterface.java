package com.adventnet.servicedesk.util;

import java.util.HashMap;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.URIParseResult;

/**
 * Operations of the service-desk edition that shared code reaches by loading
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl by name.
 */
public interface AeSdpBridgeInterface
{
	void deleteTechAvailabilityStatus(Long technicianId) throws Exception;

	void notifySystemError(String title, String message) throws Exception;

	HashMap<String, String> getSampleMail(String mailServer, String authType) throws Exception;

	HashMap<String, Integer> moveMailsToInbox() throws Exception;

	boolean solutionAuthorizationForNonLogin(Long solutionId) throws Exception;

	void modifySolutionResultForNonLoginUser(Long solutionId, URIParseResult uriParseResult, APIRequest apiRequest) throws Exception;
}

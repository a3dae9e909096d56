/*
 * Decides whether a v3 API call may be served without a login, and adjusts the response
 * afterwards. preProcessNonLoginAPICall is the gate run before the request;
 * modifyResponseAfterSuccess post-processes the result of a permitted call. Both hand
 * solution-specific logic to AeSdpBridgeImpl, loaded by class name at call time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;

public class NonLoginAPICore {


	/*
	 *   This method will check for the non-login user condition
	 * 
	 *   Arguments 
	 *   uriParseResult - result of the URL
	 * 
	 *   Returns TRUE - non-login user is enabled
	 *   		 FALSE - not a non-login API call
	 *   throws  some unknown exception
	 * */
	public static boolean preProcessNonLoginAPICall(URIParseResult uriParseResult) throws Exception {
		
		boolean isNonLoginEnabled = false;
		Entity entity = uriParseResult.entity;
		String entityName = entity.getName();
		// Id to be validated with filters 
		Long id = uriParseResult.entityId ;
		// Attachments are judged by their parent. For an attachment under solution 42, id becomes
		// 42 and the name becomes "solution", so the parent's rules decide.
		if(entityName.equals("attachment")){
			id = uriParseResult.navigationInfo.getParentId();
			entityName = uriParseResult.navigationInfo.getParentEntity().getName();
		}
		// Only solutions and topics can be opened to non-login callers; every other entity falls
		// through and returns false.
		switch (entityName) {
		case "solution":
		case "topic":
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			isNonLoginEnabled = sdpBridge.solutionAuthorizationForNonLogin(id);
			break;
		default:
			break;
		}
		return isNonLoginEnabled;
	}

	public static void modifyResponseAfterSuccess(URIParseResult uriParseResult,APIRequest apiResult) throws Exception{
		
		Entity entity = uriParseResult.entity;
		String entityName = entity.getName();
		Long id = uriParseResult.entityId ;
		// Unlike the pre-check, only a direct solution call is rewritten here; attachments and
		// topics are left as they are.
		switch (entityName) {
		case "solution":
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.modifySolutionResultForNonLoginUser(id,uriParseResult,apiResult);
			break;
		default:
			break;
		}
	}
	
	

}

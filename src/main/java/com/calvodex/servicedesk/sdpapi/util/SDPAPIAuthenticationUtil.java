/*
 * Authenticates API requests, either through a user already logged in or through a technician key
 * or auth token sent as a header or parameter. The instance path runs invokeApiAuthentication,
 * then authenticateAPIRequest, then validateTechnicianKey, then validateTechnicianDO. On failure
 * it records authentication response keys on the SDPAPIForm and returns false. For API version 1
 * the error response is written at once, while later versions turn the keys into operation status
 * messages and throw. The static authenticateAPICall instead throws a v3 SDPAPIException carrying
 * an i18n key and HTTP status. Mobile clients must also pass a roleCode check, and the static path
 * briefly switches the thread's helpdesk to the PORTALID header for a requester access check.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAPIAuthenticationUtil {
	private static Logger logger = Logger.getLogger(SDPAPIAuthenticationUtil.class.getName());
	/**
	 * Cached shared instance; getInstance sets it once, preferring the class registered under
	 * "SDPAPIAuthentication_Util" so that class's instance methods are used.
	 */
	private static SDPAPIAuthenticationUtil authenticationUtil = null;
	/**
	 * Used with find(), so a URI containing any of these paths anywhere skips the requester portal
	 * check in authenticateAPICall; for example "/api/v3/portals/5/images/7" matches.
	 */
	private static final Pattern IGNORE_URLS_FOR_REQUESTER_CHECK = Pattern.compile("/api/v3/accessibleportals|/api/v3/mobile_devices/(\\d+)|/api/v3/app_resources/post_login_props|/api/v3/change_portal|/api/v3/portals/(\\d+)/images/(\\d+)");

	/**
	 * Synchronized so concurrent first calls yield one instance; if the lookup throws or returns
	 * null, a plain instance is created, and after that the field is never replaced.
	 */
	public static synchronized SDPAPIAuthenticationUtil getInstance() {
		if (authenticationUtil == null) {
			try {
				ServiceDeskUtil.getInstance();
				authenticationUtil = (SDPAPIAuthenticationUtil) ServiceDeskUtil.getUtilClassInstance("SDPAPIAuthentication_Util",null);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error getting utilclassinstance");
			}
			if (authenticationUtil == null) {
				authenticationUtil = new SDPAPIAuthenticationUtil();
			}

		}
		return authenticationUtil;
	}
	
	/**
	 * Fills a missing operation name from the OPERATION_NAME parameter and stores it on the form,
	 * because validateTechnicianKey rejects requests without one.
	 */
	public boolean invokeApiAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String requestFrom) throws Exception {
		String operation = apiForm.getOperationName();
		if (operation == null) {
			operation = request.getParameter("OPERATION_NAME");
			apiForm.setOperationName((String) operation);
		}
		Long techId = ServiceDeskUtil.getInstance().getUserId();
		// A logged-in user with no explicit format gets requestFrom "json", which reaches the
		// error writers that only act for version 1.
		if (techId != null && techId != -1 && requestFrom==null) {
			requestFrom = "json";
		}
		boolean result = authenticateAPIRequest(request, response, apiForm,requestFrom);
		// Version 1 callers get false with the error already written, while version 2 and above
		// get messages loaded and a ServiceDeskException, so for them false is never returned.
		if (!result && apiForm.getApiVersion() > 1) {
			loadAuthenticationMessages(apiForm);
			throw new ServiceDeskException("Authentication failed for the API Request.");
		}
		return result;
	}
	
	/**
	 * This method will perform authentication for an API Request. On failure the authentication response keys are set in the apiForm.
	 * This method will return false if the authentication fails, else true
	 * */
	private boolean authenticateAPIRequest(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String requestFrom) throws Exception {
		//authentication of the api call starts
		boolean isAllowApi = true;
		
		//Check if API has been enabled by admin.
		if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
			// Returning the helper's result works because every boolean setErrorMessageInResponse
			// overload returns false.
			String message = "SDP API is disabled. Operation not performed.";
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.notenabled");
			return setErrorMessageInResponse("Failed", message, response, apiForm, requestFrom);
		}
		//if technician is logged in and using GUI.
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		// A session user short-circuits the key check; its id becomes the form's technician id,
		// and -1 counts as no user.
		if (userID != null && userID != -1) {
			isAllowApi = true;
			apiForm.setTechnicianID(userID);
			return isAllowApi;
		}

		//if technician key is used for API.
		if(!validateTechnicianKey(request, response, apiForm, requestFrom))
			return false;
		return true;
	}
	
	
	/**
	 * This method will validate the TECHNICIAN_KEY (or AUTHTOKEN) in the request
	 * <p>If the key is invalid, the response key can be retrieved from apiForm.getAuthenticationResponseKeys()
	 * */
	private boolean validateTechnicianKey(HttpServletRequest req,HttpServletResponse response, SDPAPIForm apiForm, String requestFrom) throws Exception{
		// The APICLIENT header wins over the requestFrom header; the chosen value is passed to
		// authenticateTech as the client.
		String apiClient = req.getHeader("APICLIENT");
		if(apiClient == null){
			apiClient = req.getHeader("requestFrom");
		}
		DataObject keyDO = null;
		String operationName = apiForm.getOperationName();//getting operation name from form
		// Also treats the literal text "null" as missing; the explicit "" operation makes the
		// version 1 error response carry no operation name.
		if (operationName == null || "".equals(operationName) || "null".equalsIgnoreCase(operationName)) {
			return setErrorMessageInResponse("Failed", "No operation name specified in request. Invalid request.", "", response, apiForm, requestFrom);
		} else {

			logger.log(Level.INFO,"SDPAPI ENABLED - operation name {0}",operationName);
			// parameter string
			ArrayList parameterList = Collections.list(req.getParameterNames());
			logger.log(Level.INFO,"List of parameters received in API Request {0}", parameterList);
			// Header beats parameter, and AUTHTOKEN is read only when both TECHNICIAN_KEY sources
			// are null, so techKey can still reach authenticateTech as null.
			String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");			
			// Check for AUTHTOKEN for technician login through json api
			if (techKey == null) {
				techKey=req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
			}

			// Check for technician KEY if not logged in
			try {				
				keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, apiClient, operationName, apiForm);
				logger.log(Level.INFO, "The KEY DO for technician  - is empty {0}",
				keyDO.isEmpty());
				// An empty lookup result means no matching key and is reported as techkey.failed.
				if (keyDO==null || keyDO.isEmpty()) {
					String message = "Authentication failed for input key. Operation not performed.";
					apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.failed");
					return setErrorMessageInResponse("Failed", message, response, apiForm, requestFrom);
				}
				boolean res = validateTechnicianDO(keyDO, req, response, apiForm, requestFrom);
				if (res == false) {
					return false;
				}
			} catch (SDPAPIException sdpapiex) {
				String errorMessage = sdpapiex.getMessage();
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");		
				if("Mobile App Session Expired due to inactivity".equals(errorMessage)) {
					Exception e=new Exception("Session expired due to inactivity. Please log in again.");
					return setErrorMessageInResponse("Failed", e, response, apiForm, requestFrom);
				}else if("MobileAuthKey not found in database".equals(errorMessage)) {
					Exception e=new Exception("The authtoken provided in the request is invalid. Please log in again.");
					return setErrorMessageInResponse("Failed", e, response, apiForm, requestFrom);
				}else {
					return setErrorMessageInResponse("Failed", sdpapiex, response, apiForm, requestFrom);
				}
			} catch (Exception e) {
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
				return setErrorMessageInResponse("Failed", e, response, apiForm, requestFrom);
			}
			if ("VALIDATE_KEY".equals(operationName)) {
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.invalid");
				return setErrorMessageInResponse("Success", "Technician key in the request is invalid.", response, apiForm, requestFrom);
			} else {
				return true;
			}
		}
	}
	/**
	 * Credentials and technician id are set before the mobile checks, so they stay set on the form
	 * even when the role check fails; non-mobile or missing clients always pass.
	 */
	private boolean validateTechnicianDO(DataObject keyDO, HttpServletRequest request,HttpServletResponse response, SDPAPIForm apiForm, String requestFrom) throws Exception {
		String apiClient = request.getHeader("APICLIENT");
		if(apiClient==null){
			apiClient = request.getHeader("requestFrom");
		}
		SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
		Long technicianID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
		apiForm.setTechnicianID(technicianID);
		if (apiClient != null) {
			// The comparison ignores case here, whereas authenticateAPICall matches the same
			// client names case-sensitively.
			if (apiClient.equalsIgnoreCase("sdp_mobile") || apiClient.equalsIgnoreCase("sdpmobilenative")) {
				String roleCode = request.getHeader("roleCode");
				if (roleCode != null) {
					try {
						// A non-numeric roleCode makes parseInt throw, and that is caught below
						// and reported as roles changed, the same as a mismatch.
						boolean isAuthorized = SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), technicianID);

						if (!isAuthorized) {
							String message = "Roles for the current user had changed. Login again.";
							apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
							return setErrorMessageInResponse("Roles_Changed", message, "", response, apiForm, requestFrom);
						}else{
							return true;
						}
					}catch(Exception ee) {
						String message = "Roles for the current user had changed. Login again.";
						apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
						return setErrorMessageInResponse("Roles_Changed", message, "", response, apiForm, requestFrom);
					}
				}else {
					// A missing roleCode header gets the noroles key but still uses the
					// Roles_Changed status constant.
					String message = "No role code received. So could not authenticate.";
					apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.noroles");
					return setErrorMessageInResponse("Roles_Changed", message, "", response, apiForm, requestFrom);
				}
				
			}
		}
		return true;
	}
	
	/**
	 * Writes the output only for version 1, defaulting the format to "xml" and the operation to
	 * ""; unlike the other overloads it returns nothing.
	 */
	public void setErrorMessageInResponse(String output, HttpServletResponse response, String requestFrom, String operation,SDPAPIForm apiForm) throws Exception {
		if(apiForm.getApiVersion() ==1){
			SDPAPIUtil.getInstance().writeOutputResponse(output, response, requestFrom != null ? requestFrom : "xml",operation != null ? operation : "");
		}
	}
	public boolean isAllowedAPI(String urlPath,String urlMethod,boolean isV3API,String requestFrom) {
		return true;
	}
	public boolean isRequestFromLocalhost(HttpServletRequest request) throws Exception {
		return true;
	}
	
	/**
	 * Uses the operation name already stored on the form.
	 */
	public boolean setErrorMessageInResponse(String apiConstant, String errorMsg, HttpServletResponse response,SDPAPIForm apiForm, String requestFrom) throws Exception {
		return setErrorMessageInResponse(apiConstant, errorMsg, apiForm.getOperationName(), response, apiForm, requestFrom);
	}
	
	/**
	 * Always returns false so callers can fail with a single return; later API versions rely on
	 * the keys stored in the form instead of a written response.
	 */
	public boolean setErrorMessageInResponse(String apiConstant, String errorMsg, String operation, HttpServletResponse response,SDPAPIForm apiForm, String requestFrom) throws Exception {
		if(apiForm.getApiVersion() == 1){
			SDPAPIUtil.getInstance().sendErrorResponse(apiConstant, errorMsg, operation, response,requestFrom);
		}
		return false;
	}
	
	/**
	 * Passes the exception itself to sendErrorResponse so its message forms the error text.
	 */
	public boolean setErrorMessageInResponse(String apiConstant, Exception ex, HttpServletResponse response,SDPAPIForm apiForm, String requestFrom) throws Exception {
		if(apiForm.getApiVersion() == 1){
			SDPAPIUtil.getInstance().sendErrorResponse(apiConstant, ex, apiForm.getOperationName(), response,requestFrom);
		}
		return false;
	}
	
	/**
	 * This method will parse all the authentication response keys saved in apiForm and load the key specific messages into apiForm. 
	 * It does nothing for API V1.
	 * */
	private void loadAuthenticationMessages(SDPAPIForm apiForm) throws Exception {
		// Repeats the version check already done by invokeApiAuthentication, so direct callers on
		// version 1 also get no change.
		if(apiForm.getApiVersion() < 2) {
			return;
		}
		if(apiForm.getAuthenticationResponseKeys().size()>0) {
			List responseKeys=apiForm.getAuthenticationResponseKeys();
			for(int i=0;i<responseKeys.size();i++) {
				// Each stored key becomes one error message with status "0", in the order the keys
				// were recorded.
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error",(String) responseKeys.get(i)));
			}
		}
	}

	/**
	 * Static v3 variant that throws instead of returning false and does not touch an SDPAPIForm;
	 * on success it returns normally with the technician credentials loaded.
	 */
	public static void authenticateAPICall(HttpServletRequest req) throws com.calvodex.sdpod.v3api.SDPAPIException,Exception{
		// Check if API is enabled
		if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
			throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.notenabled",HttpServletResponse.SC_FORBIDDEN);
		}
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String requestFrom = req.getHeader("APICLIENT");
		if(requestFrom == null){
			requestFrom = req.getHeader("requestFrom");
		}
		// Mobile clients are always authenticated by token, even when a session user is present.
		if("sdp_mobile".equals(requestFrom) || "sdpmobilenative".equals(requestFrom)) {
			userID = null;
		}
		if (userID == null || userID == -1) {
			String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
			if (techKey == null) {
				techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
			}
			DataObject keyDO = null;
			try {
				if("sdp_mobile".equals(requestFrom) || "sdpmobilenative".equals(requestFrom)) {
					// Mobile tokens are checked by MobileAuthKeyUtil and other keys by
					// authenticateTech, and both results are loaded as credentials.
					keyDO = MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(techKey);
				}else {
					keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey,requestFrom,null);
				}
				SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
			}catch(Exception ex) {
				// Maps exact exception texts to i18n keys and falls back to techkey.invalid; all
				// of them use 401, so "MobileAuthKey not found in database" gives
				// mobile.app.authtoken.invalid with 401.
				String expMsg=ex.getMessage();
				String i18nkey="sdp.api.authentication.techkey.invalid";
				int errorCode=HttpServletResponse.SC_UNAUTHORIZED;
				if("Key received in the request is expired. Cannot use the key for further API requests.".equals(expMsg)) {
					i18nkey="sdp.api.authentication.techkey.expired";
				}else if("Key received in the request is not active. Cannot perform operation.".equals(expMsg)) {
					i18nkey="sdp.api.authentication.techkey.inactive";
				}else if("Mobile App Session Expired due to inactivity".equals(expMsg)) {
					i18nkey="mobile.app.authtoken.expired";
				}else if("MobileAuthKey not found in database".equals(expMsg)) {
					i18nkey="mobile.app.authtoken.invalid";
				}else if("Unauthorized to access this service desk instance.".equals(expMsg)) { 
					i18nkey="sdp.api.unauthorized.access.for.portal";
				}
				throw new com.calvodex.sdpod.v3api.SDPAPIException(i18nkey,errorCode);
			}
			//roleCode authentication check for mobile
			if(!req.getRequestURL().toString().contains("app_resources/logout")) {
				if("sdp_mobile".equals(requestFrom) || "sdpmobilenative".equals(requestFrom)) {
					String roleCode = req.getHeader("roleCode");
					if (roleCode != null) {
						try {
							Long techID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
							boolean isAuthorized = SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), techID);
							if (!isAuthorized) {
								throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.roles.changed", HttpServletResponse.SC_FORBIDDEN);
							}
							// Saves the active helpdesk before PORTALID overrides it; the finally
							// block below puts it back whatever the outcome.
							Long currentHelpdeskId=MDHThreadLocal.getHelpdesk();
							String requestUrl = req.getRequestURI();
		
							Matcher matcher = IGNORE_URLS_FOR_REQUESTER_CHECK.matcher(requestUrl);
							if (!matcher.find()) {
								logger.log(Level.FINE,"Going to check requester access for url :: {0}", requestUrl);
								try {
									String portalIdInHeader = req.getHeader("PORTALID");
									// Without a PORTALID header no requester check is made.
									if(portalIdInHeader != null) {
										Long portalid = Long.parseLong(portalIdInHeader);
										MDHThreadLocal.setHelpdeskId(portalid);
										// Access is denied only when mobile apps are disabled for
										// requesters and the user is not a technician of the
										// switched-to portal; the error names that portal's
										// helpdesk.
										if (!SDPAPIUtil.getInstance().getAllowMobileAppsForRequester() && !MDHUsers.getInstance().isPortalTechnician(techID)) {
											throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.requester.mobile.noaccess",MDHSettings.getInstance().getHelpdeskName(portalid),HttpServletResponse.SC_FORBIDDEN,(String)null);
										}
									}
								}catch(com.calvodex.sdpod.v3api.SDPAPIException sae) {
									// Rethrown here so the access denial is not absorbed by the
									// generic catch that follows.
									throw sae;
								}catch(Exception ex) {
									ex.printStackTrace();
								}finally {												
									// restore the helpdesk that was active before the portal check
									MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
								}
							}
						}catch(Exception ex) {
							// Role-change and requester-access exceptions pass through with their
							// own key and status; anything else, such as parseInt on roleCode
							// "abc", becomes roles.changed with 403.
							if (ex instanceof com.calvodex.sdpod.v3api.SDPAPIException) {
								throw ex;
							}
							throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.roles.changed", HttpServletResponse.SC_FORBIDDEN);
						}
					} else {
						// A mobile request with no roleCode header fails with noroles and 403.
						throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.techkey.noroles", HttpServletResponse.SC_FORBIDDEN);
					}
				}
			}
		}
	}
}

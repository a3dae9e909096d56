/*
 * Lets server code run calls through the v3 request pipeline. Each public invoke method fixes the
 * operation and shapes the input, then funnels into the private invoke. That method resolves the
 * entity, builds an APIRequest, fills in the caller's identity and request policy and hands it to
 * the entity's handler. The caller reads the outcome from the returned APIRequest, and
 * isAPICallSuccessfull checks its final status. The remaining helpers write failure bodies, choose
 * headers for file responses, log file transfers and look up the client address, operations,
 * navigation info and localised text. Beyond the transfer logger, no state is kept.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Helpers of the v3 API: failure responses, files sent, and the calls that run the v3 pipeline
 * inside the server (reqPath, where given, is the v3 path of the call, through its parents).
 */
public class SDPAPIUtil
{
	/**
	 * A logger of its own name, so transfer lines can be routed apart from other logs by logging
	 * configuration.
	 */
	private static final Logger FILE_IO_LOGGER = Logger.getLogger("FileIO");

	/** The address the call came from: the first of X-Forwarded-For, else the peer's. */
	public static String getClientIP(HttpServletRequest request)
	{
		String forwarded = request.getHeader("X-Forwarded-For");
		return forwarded != null && !forwarded.isEmpty() ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
	}

	/** Logs a file that a user uploaded or downloaded. */
	public static void logFileIO(String requestPath, String fileName, long size, String folder, Long userId, String module, String clientIP, boolean isUpload)
	{
		// One pipe-separated line per transfer; since plain concatenation is used, a null module,
		// folder or user prints as "null".
		FILE_IO_LOGGER.info((isUpload ? "UPLOAD" : "DOWNLOAD") + " | " + module + " | " + requestPath + " | " + folder + "/" + fileName + " | " + size + " bytes | user " + userId + " | " + clientIP);
	}

	/** Writes {"response_status": {"status_code": 4000, "status": "failed", "messages": [...]}}; fields names the inputs at fault. */
	public static void writeFailureResponse(HttpServletResponse response, int statusCode, String message, List<String> fields) throws IOException
	{
		JSONObject detail = new JSONObject().put("message", message);
		// fields is optional; when it is null the detail carries only the message.
		if (fields != null)
		{
			detail.put("fields", new JSONArray(fields));
		}
		// Delegates to the exception form so both overloads produce the same body and status.
		writeFailureResponse(response, new SDPAPIException(statusCode, detail));
	}

	public static void writeFailureResponse(HttpServletResponse response, SDPAPIException exception) throws IOException
	{
		EntityMessages messages = new EntityMessages();
		messages.addFailure(exception);
		// The failure is wrapped in a response with no entity, so the framework derives both the
		// HTTP status and the JSON body from the same messages.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(null);
		er.addMessages(messages);
		APIFrameworkUtil.writeResponse(response, er.getFinalHttpStatusCode(null), er.getResultJSON(null));
	}

	public static String getContentTypeForFileResponse(HttpServletRequest request, String fileName)
	{
		// The extension is the text after the last dot: "a.tar.gz" gives "gz", and a name with no
		// dot passes whole, since lastIndexOf gives -1 and substring(0) keeps everything.
		return AttachmentUtil.getInstance().getContentType(fileName.substring(fileName.lastIndexOf('.') + 1));
	}

	public static String getContentDispositionForFileResponse(HttpServletRequest request, String fileName)
	{
		// The result depends on the request's User-Agent header as well as on the name.
		return AttachmentUtil.getInstance().getFileName(fileName, request.getHeader("User-Agent"), false);
	}

	public static boolean isAPICallSuccessfull(APIRequest apiRequest)
	{
		// A null request counts as a failure instead of throwing.
		return apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
	}

	/**
	 * Runs one call through the entity's handler as the given user (else the thread's signed-in
	 * user); the response is in the returned request.
	 */
	private static APIRequest invoke(String entityName, Long id, String reqPath, EntityOperation operation, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map<String, Object> transientValues) throws Exception
	{
		// No convenience operation is named, so the handler runs the plain operation.
		return invoke(entityName, id, reqPath, operation, input, userId, null, null, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	private static APIRequest invoke(String entityName, Long id, String reqPath, EntityOperation operation, JSONObject input, Long userId, String convenienceOperationName, String convenienceOperationParam, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map<String, Object> transientValues) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		if (entity == null)
		{
			// An unknown entity name fails before any request is built.
			throw new SDPAPIException(4007);
		}
		InputData inputData = new InputData(entity, input);
		// A null reqPath gives no navigation info; otherwise the path is parsed for its chain of
		// parents.
		APIRequest request = APIRequest.getInstance(inputData, reqPath == null ? null : EntityLocator.getURIParseResult(reqPath).navigationInfo, true, operation);
		request.entityId = id;
		request.convenienceOperationName = convenienceOperationName;
		request.convenienceOperationParam = convenienceOperationParam;
		// An explicit userId wins over the thread's signed-in user.
		Credential credential = userId == null ? AuthUtil.getUserCredential() : AuthUtil.getCredential(userId);
		// With no credential, userId is kept as given (possibly null) and authInfo stays null.
		request.userId = credential == null ? userId : credential.getUserId();
		request.authInfo = credential == null ? null : new AuthInfo(credential.getUserId(), credential.getRoles());
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.skipBasicValidation = skipBasicValidation;
		request.requestPolicy.fromClient = fromClient;
		if (transientValues != null)
		{
			// Every entry is set on the request before the handler runs, so the handler can read
			// them.
			transientValues.forEach(request::setTransientValue);
		}
		// The handler records its response on the request itself, which is why the request is
		// returned.
		entity.getHandlerInstance().handleAPICall(request);
		return request;
	}

	/** A call of the operation on the entity's record of the id (none for an add or a list), or of its convenience operation where one is named. */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, String reqPath, String convenienceOperationName, String convenienceOperationParam, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, Long userId, boolean fromClient, Map<String, Object> transientValues, boolean isImport) throws Exception
	{
		return invoke(entityName, id, reqPath, operation, input, userId, convenienceOperationName, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	public static APIRequest invokeGetAPI(String entityName, Long id, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map<String, Object> transientValues) throws Exception
	{
		// A GET sends no input; the record is chosen by id alone.
		return invoke(entityName, id, reqPath, EntityOperation.GET, null, userId, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	/** A list of the entity's records, by the input's list_info, which also gives its fields and order here; responseKey, criteria, fields and sortColumn are not used. */
	public static APIRequest invokeListAPICall(String entityName, JSONObject input, Long userId, String reqPath, String responseKey, Criteria criteria, boolean skipAuthorization, boolean skipBasicValidation, List<String> fields, SortColumn sortColumn, Map<String, Object> transientValues, boolean fromClient) throws Exception
	{
		// The id is null because a list addresses no single record.
		return invoke(entityName, null, reqPath, EntityOperation.GET_LIST, input, userId, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	/** The same list for a caller that gives the list_info whole (reports); isReport changes nothing here. */
	public static APIRequest invokeListAPICall(String entityName, JSONObject input, Long userId, String reqPath, String responseKey, Criteria criteria, boolean skipAuthorization, boolean skipBasicValidation, List<String> fields, SortColumn sortColumn, Map<String, Object> transientValues, boolean fromClient, boolean isReport) throws Exception
	{
		return invokeListAPICall(entityName, input, userId, reqPath, responseKey, criteria, skipAuthorization, skipBasicValidation, fields, sortColumn, transientValues, fromClient);
	}

	/** A list of the entity's records by the list_info, through the records of reqPath (the parent's path and the entities). */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation) throws Exception
	{
		// Wraps listInfo as {"list_info": listInfo}; fromClient is fixed to false and no transient
		// values are set.
		return invoke(entityName, null, reqPath, EntityOperation.GET_LIST, new JSONObject().put("list_info", listInfo), userId, skipAuthorization, skipBasicValidation, false, null);
	}

	/** The entity's convenience operation of this name, on the record of the id where one is given. */
	public static APIRequest invokeConvenienceOperation(String entityName, Long id, String reqPath, EntityOperation operation, JSONObject input, Long userId, String convenienceOperationName, String convenienceOperationParam, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map<String, Object> transientValues, boolean isImport) throws Exception
	{
		return invoke(entityName, id, reqPath, operation, input, userId, convenienceOperationName, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map<String, Object> transientValues, boolean isImport, boolean isRetrospectiveImport) throws Exception
	{
		// validationNeeded defaults to true, so basic validation then follows skipBasicValidation
		// alone.
		return invokeAddAPI(entityName, reqPath, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, isRetrospectiveImport, true);
	}

	/** validationNeeded false skips the basic validation as skipBasicValidation does. */
	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map<String, Object> transientValues, boolean isImport, boolean isRetrospectiveImport, boolean validationNeeded) throws Exception
	{
		// The input is wrapped under the entity name: entity "request" with input {"subject":"x"}
		// sends {"request":{"subject":"x"}}.
		return invoke(entityName, null, reqPath, EntityOperation.ADD, new JSONObject().put(entityName, input), userId, skipAuthorization, skipBasicValidation || !validationNeeded, fromClient, transientValues);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map<String, Object> transientValues, boolean isImport, boolean isRetrospectiveImport) throws Exception
	{
		// validationNeeded defaults to true here as well.
		return invokeUpdateAPI(entityName, id, reqPath, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, isRetrospectiveImport, true);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map<String, Object> transientValues, boolean isImport, boolean isRetrospectiveImport, boolean validationNeeded) throws Exception
	{
		// Same wrapping as an add, with id naming the record to change.
		return invoke(entityName, id, reqPath, EntityOperation.UPDATE, new JSONObject().put(entityName, input), userId, skipAuthorization, skipBasicValidation || !validationNeeded, fromClient, transientValues);
	}

	public static APIRequest invokeDeleteAPI(String entityName, Long id, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map<String, Object> transientValues) throws Exception
	{
		return invoke(entityName, id, reqPath, EntityOperation.DELETE, null, userId, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	/**
	 * Here skipBasicValidation comes before skipAuthorization, unlike every other method; invoke
	 * receives them by meaning, in its own order.
	 */
	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String reqPath, Long userId, boolean skipBasicValidation, boolean skipAuthorization, boolean fromClient, Map<String, Object> transientValues, boolean trackKeys) throws Exception
	{
		// A bulk delete reuses DELETE with no id and the ids in the body, e.g. ids {3, 7} send
		// {"ids":[3,7]}.
		return invoke(entityName, null, reqPath, EntityOperation.DELETE, new JSONObject().put("ids", new JSONArray(ids)), userId, skipAuthorization, skipBasicValidation, fromClient, transientValues);
	}

	/**
	 * Whether the licence covers the entity. No licence is installed on this server, so no entity
	 * is covered.
	 */
	public static boolean validateLicenseForEntity(String entityName)
	{
		return false;
	}

	/** Who runs a call that the server makes of its own accord: the user (else the signed-in user) with the roles of the credential, through the parent. */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo parentInfo, Long userId, boolean fromClient) throws Exception
	{
		// Unlike invoke, a missing credential is an error here rather than a null authInfo.
		Credential credential = userId == null ? AuthUtil.getUserCredential() : AuthUtil.getCredential(userId);
		if (credential == null)
		{
			throw new SDPAPIException(4002);
		}
		AuthInfo info = new AuthInfo(credential.getUserId(), credential.getRoles());
		// The parent navigation travels on the returned AuthInfo.
		info.parentInfo = parentInfo;
		return info;
	}

	/** The entity's operation of the name (get_list, add, ...), with its roles; null where it has none. */
	public static Operation getEntityOperation(Entity entity, String operationName)
	{
		return entity.getOperation(operationName);
	}

	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException
	{
		// Parse failures surface as SDPAPIException.
		return APIFrameworkUtil.getNavigationInfo(path);
	}

	/** The text of the resource key in the signed-in user's language. */
	public static String getI18NString(String key)
	{
		// A fresh bundle is built on every call for the current user id, so the language follows
		// the user seen at the time of the call.
		return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
	}
}

/*
 * Every HTTP method goes through service, in a fixed order. It authenticates the call and parses
 * the path. It builds the input and picks the operation from the method and id. It fills an
 * APIRequest with the user's credential, lets the entity's handler fill its result, and writes
 * that result. An SDPAPIException at any step becomes a failure response, and any other exception
 * is rethrown as a ServletException.
 */
package com.calvodex.sdpod.v3api.servlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The v3 REST API at /api/v3/*: authenticates the call (session, technician key or mobile auth
 * token), takes its path apart, reads input_data and runs the entity's handler. GET reads a record
 * or a list, POST adds, PUT updates, DELETE deletes one record or the input's ids.
 */
public class APIV3Servlet extends HttpServlet
{
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			SDPAPIAuthenticationUtil.authenticateAPICall(request);
			// A request to the servlet root has no path info, so the empty string is parsed
			// instead of null.
			URIParseResult parseResult = EntityLocator.getURIParseResult(request.getPathInfo() == null ? "" : request.getPathInfo());
			InputData inputData = InputData.constructInputData(parseResult, request, false);
			// The operation must be known before APIRequest.getInstance, which takes it; an
			// unsupported method stops here with 4000.
			EntityOperation operation = getOperation(request.getMethod(), parseResult.entityId);
			APIRequest apiRequest = APIRequest.getInstance(inputData, parseResult.navigationInfo, false, operation);
			apiRequest.entityId = parseResult.entityId;
			apiRequest.convenienceOperationName = parseResult.convenienceOperationName;
			apiRequest.convenienceOperationParam = parseResult.convenienceOperationParam;
			// The credential is read only after authenticateAPICall has run for this request; the
			// user id and roles come from it.
			Credential credential = AuthUtil.getUserCredential();
			apiRequest.userId = credential.getUserId();
			apiRequest.authInfo = new AuthInfo(credential.getUserId(), credential.getRoles());
			apiRequest.requestPolicy.fromClient = true;
			// The handler writes its outcome into apiRequest.result, which the next line reads.
			parseResult.entity.getHandlerInstance().handleAPICall(apiRequest);
			// Both the status code and the JSON body are worked out from the same operation, so a
			// list read and a single read can answer differently.
			APIFrameworkUtil.writeResponse(response, apiRequest.result.getFinalHttpStatusCode(operation), apiRequest.result.getResultJSON(operation));
		}
		catch (SDPAPIException e)
		{
			// API refusals are written as a failure response rather than thrown, so the client
			// gets the error code instead of a servlet error page.
			SDPAPIUtil.writeFailureResponse(response, e);
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	private static EntityOperation getOperation(String method, Long entityId) throws SDPAPIException
	{
		switch (method)
		{
			case "GET":
				// A GET with an id in the path (for example /requests/5) reads one record; a GET
				// without one (/requests) reads a list.
				return entityId == null ? EntityOperation.GET_LIST : EntityOperation.GET;
			case "POST":
				return EntityOperation.ADD;
			case "PUT":
				return EntityOperation.UPDATE;
			case "DELETE":
				return EntityOperation.DELETE;
			default:
				// Any other method, for example PATCH or HEAD, is refused with 4000 naming
				// "method".
				throw new SDPAPIException(4000, List.of("method"));
		}
	}
}

/*
 * Answers HTTP GET calls made without a login by turning the request path into an entity call,
 * running it through the v3 API layer and writing the result back as JSON or as a streamed file.
 * handleCall stores per-request context (Accept header, portal, resource bundle, a non-login
 * flag), checks that entities and a URL rule are in place, then picks a convenience, list or
 * single-record call from the parsed URI. NonLoginAPICore both gates the parsed URI before any
 * call and reshapes a successful result afterwards. Failures become an APIResult carrying a
 * failure message and leave through the same sendResponse path as successes.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.NonLoginAPICore;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NonLoginServlet extends HttpServlet
{
	
	private static Logger logger = Logger.getLogger(NonLoginServlet.class.getName());
	
	/**
	 * Only GET is overridden here, so every request this servlet handles runs as
	 * EntityOperation.GET.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		handleCall(req, resp, EntityOperation.GET);
	}
	
	private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws ServletException, IOException
	{
		long startTime = System.currentTimeMillis();
		
		APIContext.storeAcceptsHeaderInfo(request);
		
		// The portal lookup may throw; the default short name is kept then, so a portal is always
		// stored in APIContext before the entity call.
		String portal = "fw_default";
		try
		{
			portal = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
			
		}
		catch (Exception th)
		{
			portal = "fw_default";
		}
		APIContext.storeCurrentPortal(portal);
		
		// Holds the start timestamp and, once the checks below pass, the milliseconds spent
		// reaching that point.
		HashMap<String, Long> time  = new HashMap<>();
		time.put("start", startTime);
		try
		{
			
			if (!Entity.isInitialized())
			{
				logger.log(Level.WARNING, "Entity is not initialized");
				throw new SDPAPIException(12000);
			}
			
			// The cast assumes the security filter has wrapped the request; if it has not, the
			// ClassCastException is caught below and returned as a failure response.
			ActionRule rule = ((SecurityRequestWrapper) request).getURLActionRule();
			
			// A rule whose path ends in the generic pattern means no specific URL rule matched
			// this path, so the call is refused with code 4007.
			if (rule.getPath().endsWith("/[a-z0-9_/]+"))
			{
				logger.severe("URL Rule for the given path is not configured");
				throw new SDPAPIException(4007);
			}
			
			time.put("init", System.currentTimeMillis()-startTime);
			
			SDResourceBundle bnd = new SDResourceBundle(request);
			// Downstream code reads the bundle and the non-login flag from the thread-local; the
			// flag is removed in the finally block so a reused thread does not carry it into the
			// next request.
			MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);
			MDHThreadLocal.setAdditionalInfo("isRequestFromNonLogin", true);

			String reqPath = request.getPathInfo();
			URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
			Entity entity = uriParseResult.entity;
			APIRequest apiRequest = null;
			Long id = uriParseResult.entityId;
			InputData inputData = InputData.constructInputData(uriParseResult, request, true);

			// These flags travel with every SDPAPIUtil call below, so the call layer knows the
			// source and the Referer of the request.
			HashMap transientMap = new HashMap();
			boolean fromWebClient = isRequestFromWebClient(request);
			transientMap.put("fromPublicApi", true);
			transientMap.put("fromMobileClient", isRequestFromMobileClient(request));
			transientMap.put("fromWebClient", fromWebClient);
			transientMap.put("Referer", request.getHeader("Referer"));

			// NonLoginAPICore decides whether this parsed URI may be served without a login; a
			// refusal stops the call with code 4002 before any data is read.
			if (!NonLoginAPICore.preProcessNonLoginAPICall(uriParseResult))
			{
				throw new SDPAPIException(4002);
			}

			// Dispatch: a convenience operation name wins whether or not an id is present;
			// otherwise no id means a list call and an id means a single-record get, e.g. a path
			// with entity and id 5 fetches record 5.
			if (id == null)
			{
				if (uriParseResult.convenienceOperationName != null)
				{
					apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), id, reqPath, EntityOperation.GET, inputData.getInputJSON(), null, uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam, true, true, false, true, transientMap, false);
				}
				else
				{
					ListInfo listInfo = inputData.getListInfo();
					// When the query carried no list_info, a default ListInfo is sent so the list
					// call still receives a list_info object.
					if (listInfo == null)
					{
						listInfo = new ListInfo();
					}
					apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo.getListInfo()), null, reqPath, null, null, true, false, null, null, transientMap, true);
				}
			}
			else
			{
				if (uriParseResult.convenienceOperationName != null)
				{
					apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), id, reqPath, EntityOperation.GET, inputData.getInputJSON(), null, uriParseResult.convenienceOperationName, uriParseResult.convenienceOperationParam, true, true, false, true, transientMap, false);
				}
				else
				{
					apiRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), id, reqPath, null, true, true, true, transientMap);
				}
			}

			if (apiRequest == null)
			{
				throw new SDPAPIException(4004);
			}

			// If the request is success, do the necessary transformations to the response before sending it
			NonLoginAPICore.modifyResponseAfterSuccess(uriParseResult, apiRequest);

			// On success the reshaped result is written; the operation is always GET here.
			sendResponse(request, response, apiRequest.result, operation);
		}
		catch (Exception exception)
		{
			logger.log(Level.SEVERE, exception.getMessage(), exception);
			// Any exception, including SDPAPIException codes thrown above, is logged and turned
			// into a failure body instead of propagating to the container.
			exceptionHandling(request, response, operation, exception);
		}
		finally
		{
			MDHThreadLocal.removeAdditionalInfo("isRequestFromNonLogin");
		}
	}

	private void exceptionHandling(HttpServletRequest request, HttpServletResponse response, EntityOperation operation, Exception exception)
	{
		EntityMessages messages = new EntityMessages();
		messages.addFailure(exception);
		// The response carries no entity name, only the failure messages; its HTTP status is later
		// derived by getFinalHttpStatusCode.
		EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse((String) null);
		entityOrRelationshipResponse.addMessages(messages);
		APIResult apiResult = new APIResult(entityOrRelationshipResponse);
		sendResponse(request, response, apiResult, operation);
	}

	/**
	 * A null result writes nothing. A file result is streamed and any error only logged, with no
	 * explicit status set. Otherwise the status comes from the result and is replaced by 304 when
	 * the client's If-None-Match equals the result's ETag, e.g. both "abc".
	 */
	private void sendResponse (HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation)
	{
		int responseCode = HttpServletResponse.SC_OK;
		if (result != null)
		{
			if (result.er instanceof FileResponse)
			{
				try
				{
					writeResponse(request, response, (FileResponse) result.er);
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
			else {
				responseCode = result.getFinalHttpStatusCode(operation);
				JSONObject responseJsonObj = result.getResultJSON(operation);
				// A null JSON body leaves the response unwritten.
				if (responseJsonObj != null) {
					String incomingETag = request.getHeader("If-None-Match");
					String responseETag = result.er.getETag();
					if (incomingETag != null && incomingETag.equals(responseETag)) {
						responseCode = HttpServletResponse.SC_NOT_MODIFIED;
					}
					writeResponse(response, responseJsonObj.toString(), "application/json", responseCode, result.er.getETag());
				}
			}
			
		}
	}
	
	/**
	 * Streams the file behind a FileResponse. A password-protected zip is first unpacked to a
	 * separate file, which is deleted in the finally block. A missing file sends no body but still
	 * reaches the file-IO log.
	 */
	private void writeResponse (HttpServletRequest request, HttpServletResponse response, FileResponse fr) throws Exception
	{
		ServletOutputStream outs = null;
		BufferedInputStream bis = null;
		boolean isSecureFileExist = false;
		String path = fr.getFilePath();
		File f = new File(path);
		try
		{
			if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(path))
			{
				f=AttachmentUtil.getInstance().unzipEncryptedFile( path,fr.getAuthenticationID(),fr.getFileName());
                isSecureFileExist=true;
			}
			if(f.exists())
			{

				String fileName = fr.getFileName();
				String contentType = fr.getContentType() != null ? fr.getContentType() : SDPAPIUtil.getContentTypeForFileResponse(request, fileName);

				int BUF_LEN = 4096;

				byte[] bufr = new byte[BUF_LEN];
				int c = 0;
				int fileLength = (int) f.length();
				bis = new BufferedInputStream(new FileInputStream(f), BUF_LEN);

				if (fr.getCacheControl() == null)
				{
					response.setDateHeader("Expires", 0);
					response.setHeader("Pragma", "noCache");
					if (request.getProtocol().equals("HTTP/1.1"))
					{
						response.setHeader("Cache-Control", "no-cache");
					}
					response.setHeader("Pragma", "public");
					response.setHeader("Cache-Control", "max-age=0");
				}
				else
				{
					// A supplied directive lets the client cache the file, with Last-Modified
					// taken from InlineImageUtil.
					response.setHeader("Pragma", "cache");
					response.setHeader("Cache-Control", fr.getCacheControl());
					response.setHeader("Last-Modified", InlineImageUtil.getMStoRFC());
				}

				response.setHeader("Content-Disposition", SDPAPIUtil.getContentDispositionForFileResponse(request, fileName));
				response.setContentType(contentType);
				response.setContentLength(fileLength);

				outs = response.getOutputStream();

				// Copies in 4096-byte chunks; c is the count actually read, so the last partial
				// chunk is written at its true length.
				while ((c = bis.read(bufr, 0, BUF_LEN)) != -1)
				{
					outs.write(bufr, 0, c);
				}
			}
			String requestPath = SecurityUtil.getRequestPath(request);
			// Requests whose path contains "images" are not recorded in the file-IO log.
			if (!requestPath.contains("images"))
			{
				SDPAPIUtil.logFileIO(requestPath, f.getName(), f.length(), f.getParent(), ServiceDeskUtil.getInstance().getUserId(), null, SDPAPIUtil.getClientIP(request), false);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			// Close any temporary stream and file resources
			if (fr.isToDelete())
			{
				if (bis != null)
				{
					bis.close();
				}
				f.delete();
			}
			if (outs != null)
			{
				outs.flush();
				outs.close();
			}
			if (bis != null)
			{
				bis.close();
			}
			// When an encrypted zip was unpacked, AttachmentUtil is asked to delete the attachment
			// for the original path.
			if(isSecureFileExist)
			{
				AttachmentUtil.getInstance().deleteAttachmentFile(fr.getFilePath());
			}
		}
	}

	/**
	 * A 304 gets only the cache header and no body. Any other status writes the JSON, and adds the
	 * cache header and ETag only when the ETag is non-empty, so the client can send it back in
	 * If-None-Match.
	 */
	private void writeResponse (HttpServletResponse response, String result, String contentType, int responseCode, String etag)
	{
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setStatus(responseCode);

		if (responseCode == HttpServletResponse.SC_NOT_MODIFIED) {
			response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
		} else {
			if(etag != null && !etag.isEmpty()) {
				response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
				response.setHeader("ETag", etag);
			}
			PrintWriter pout = null;
			try
			{
				pout = response.getWriter();
				pout.print(result);
			} catch (Exception ex)
			{
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
			finally
			{
				if (pout != null)
				{
					pout.close();
				}
			}
		}
	}

	private boolean isRequestFromWebClient(HttpServletRequest req)
	{
		
		// The key is read from the header first and from the query parameter second; AUTHTOKEN is
		// tried only when neither holds TECHNICIAN_KEY.
		String techKey = req.getHeader("TECHNICIAN_KEY") != null
						?
						req.getHeader("TECHNICIAN_KEY")
						:
						req.getParameter("TECHNICIAN_KEY");
		
		if(techKey==null)
		{
			techKey = req.getHeader("AUTHTOKEN") != null?
					              req.getHeader("AUTHTOKEN")
					 			  :
								  req.getParameter("AUTHTOKEN");

		}

		// A customfunction call counts as a web client even when it carries a key; otherwise only
		// a call with no key at all does, e.g. an AUTHTOKEN header alone gives false.
		if("customfunction".equalsIgnoreCase(req.getHeader("functionType")))
		{
			return true;
		}
		
		if(techKey == null)
		{
			return true;
		}
		return false;
	}

	private boolean isRequestFromMobileClient(HttpServletRequest req)
	{
		// Either marker is enough: APICLIENT equal to sdp_mobile, or requestFrom equal to
		// sdpmobilenative, compared case-sensitively.
		return (req.getHeader("APICLIENT") != null && req.getHeader("APICLIENT").equals("sdp_mobile")) || (req.getHeader("requestFrom") != null && req.getHeader("requestFrom").equals("sdpmobilenative"));
	}

	/**
	 * Sets the request source in order of precedence: web client first, then the thread-local
	 * mobile-native flag, and external client otherwise.
	 */
	private void setRequestSource(HttpServletRequest request, APIRequest apiRequest)
	{

		if (isRequestFromWebClient(request))
		{
			apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
		}
		else if(MDHThreadLocal.isRequestFromSDPMobileNative())
		{
			apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
		}
		else
		{
			apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
		}
	}
}

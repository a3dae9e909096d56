/*
 * Gathers the v1 API's helpers behind one shared instance. authenticateTech returns a key's row,
 * which getTechnicianID and loadTechCredentials turn into a technician id and a credential on the
 * thread. getModuleFromPath, getModuleClassName and getModuleExecutor turn a request path into a
 * module executor. The response methods build a JSON or XML answer and all end in
 * writeOutputResponse. Settings come from GlobalConfig values and from files in the conf
 * directory.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * Helpers of the v1 API: whether the API is on and for which hosts, its modules and their executors,
 * technician keys (IntegrationKeyDefinition) and the credential they run as, and the v1 responses.
 */
public class SDPAPIUtil
{
	private static final SDPAPIUtil SDPAPI_UTIL = new SDPAPIUtil();

	public static SDPAPIUtil getInstance()
	{
		return SDPAPI_UTIL;
	}

	/** On unless GlobalConfig SDPAPI.API_ENABLED says false. */
	public boolean isSDPAPIEnabled() throws Exception
	{
		// A missing value takes the default "true"; any text other than true, ignoring case, such
		// as "yes", turns the API off.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("API_ENABLED", "SDPAPI", "true"));
	}

	/** Requesters may use the mobile apps unless GlobalConfig MobileApp.ALLOW_FOR_REQUESTER says false. */
	public boolean getAllowMobileAppsForRequester() throws Exception
	{
		// Parsed the same way as the API switch: only text equal to true, ignoring case, allows
		// requesters.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_FOR_REQUESTER", "MobileApp", "true"));
	}

	public DataObject authenticateTech(String techKey, String apiClient, String operationName, SDPAPIForm apiForm) throws Exception
	{
		// Ignores the form and delegates to the three-argument check.
		return authenticateTech(techKey, apiClient, operationName);
	}

	/**
	 * The key's row of IntegrationKeyDefinition, of the current portal; empty where no key matches.
	 * An expired or inactive key, or one of a technician outside the portal, is refused.
	 */
	public DataObject authenticateTech(String techKey, String apiClient, String operationName) throws Exception
	{
		DataObject keyDO = new WritableDataObject();
		// An absent key returns an empty object instead of throwing; loadTechCredentials refuses
		// that object later.
		if (techKey == null || techKey.isEmpty())
		{
			return keyDO;
		}
		// Every cached key is decrypted and compared in turn, so the work grows with the number of
		// keys; the first match decides.
		Iterator<Row> rows = IntegrationKeyUtil.getInstance().getIntegrationKeyCacheDO().getRows("IntegrationKeyDefinition");
		while (rows.hasNext())
		{
			Row row = rows.next();
			if (techKey.equals(CryptoUtil.decrypt(row.getString("INTEGRATIONKEY"))))
			{
				Long validity = row.getLong("VALIDITY");
				// VALIDITY is an expiry time in milliseconds. A null, 0 or negative value means
				// the key never expires, while a time already past throws.
				if (validity != null && validity > 0 && validity < System.currentTimeMillis())
				{
					throw new Exception("Key received in the request is expired. Cannot use the key for further API requests.");
				}
				// Only an explicit false refuses; a null ISACTIVE counts as active.
				if (Boolean.FALSE.equals(row.getBoolean("ISACTIVE")))
				{
					throw new Exception("Key received in the request is not active. Cannot perform operation.");
				}
				if (!MDHUsers.getInstance().isPortalTechnician(row.getLong("TECHNICIANID")))
				{
					throw new Exception("Unauthorized to access this service desk instance.");
				}
				// The returned object gets a clone, not the cached row itself; the loop stops at
				// the first matching key.
				keyDO.addRow(row.clone());
				break;
			}
		}
		return keyDO;
	}

	/** The technician of a key's row, or the user of a mobile auth key's login. */
	public Long getTechnicianID(DataObject keyDO) throws Exception
	{
		// An object from authenticateTech holds IntegrationKeyDefinition; for any other, the user
		// id is read from the first AaaLogin row.
		return keyDO.containsTable("IntegrationKeyDefinition") ? keyDO.getRow("IntegrationKeyDefinition").getLong("TECHNICIANID") : keyDO.getFirstRow("AaaLogin").getLong("USER_ID");
	}

	/** Puts the credential of the key's user on the thread and returns it; an empty key refuses. */
	public Credential loadTechCredentials(DataObject keyDO) throws Exception
	{
		// Both checks come before the credential is set, so a refused key leaves the thread's
		// credential as it was.
		if (keyDO == null || keyDO.isEmpty())
		{
			throw new Exception("Authentication failed for input key.");
		}
		Credential credential = AuthUtil.getCredential(getTechnicianID(keyDO));
		if (credential == null)
		{
			throw new Exception("Authentication failed for input key.");
		}
		AuthUtil.setUserCredential(credential);
		return credential;
	}

	/** Whether the role code the mobile app was given still matches the user's roles (the hash of their names in role order). */
	public boolean checkForRoleCode(int roleCode, Long technicianID) throws Exception
	{
		Credential credential = AuthUtil.getCredential(technicianID);
		List<String> roles = credential == null ? List.of() : credential.getRoles();
		// List.hashCode depends on each name and its position, so the same roles in another order
		// give a different code. With no credential, the code is compared with the hash of an
		// empty list, which is 1.
		return roles.hashCode() == roleCode;
	}

	/** Whether the host may call the v1 API: any host, unless GlobalConfig SDPAPI.ALLOWED_HOSTS lists the hosts (comma-separated). */
	public boolean isAllowed(String host) throws Exception
	{
		String hosts = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOWED_HOSTS", "SDPAPI", "").trim();
		// Splits on commas with any surrounding spaces, so "hostA, hostB" gives two hosts;
		// matching is exact and case-sensitive.
		return hosts.isEmpty() || Arrays.asList(hosts.split("\\s*,\\s*")).contains(host);
	}

	/** The parts of a path: "/cmdb/delete/web-01" gives cmdb, delete, web-01. */
	public ArrayList<String> getURLTokenList(String path)
	{
		ArrayList<String> tokens = new ArrayList<>();
		// Empty pieces from leading, doubled or trailing slashes are dropped, so "//cmdb/" gives
		// just cmdb.
		for (String token : path.split("/"))
		{
			if (!token.isEmpty())
			{
				tokens.add(token);
			}
		}
		return tokens;
	}

	/** The module of a path: its first part, or "" for none. */
	public String getModuleFromPath(String path)
	{
		ArrayList<String> tokens = getURLTokenList(path);
		// Built from the same tokens as getURLTokenList, so the module is always the first
		// non-empty path part.
		return tokens.isEmpty() ? "" : tokens.get(0);
	}

	/**
	 * The executor class of a module, from server/conf/sdpapi-modules.properties: null where the
	 * path names no module, "" for a module that the file does not name.
	 */
	public String getModuleClassName(String module) throws Exception
	{
		Properties modules = new Properties();
		// The file is read again on every call, so edits to it apply to the next call; a missing
		// file throws.
		try (FileReader reader = new FileReader(new File(SDDataManager.getInstance().getConfDir(), "sdpapi-modules.properties"), StandardCharsets.UTF_8))
		{
			modules.load(reader);
		}
		// The file is loaded before the module is checked, so a missing file fails even when the
		// path names no module.
		return module == null || module.isEmpty() ? null : modules.getProperty(module, "");
	}

	/** A new executor of the module class for the operation, run as the technician. */
	public SDPAPIModuleExecutor getModuleExecutor(String className, String operationName, Long technicianID) throws Exception
	{
		// Needs a public (String, Long) constructor; a class that does not extend
		// SDPAPIModuleExecutor fails at the cast with ClassCastException.
		return (SDPAPIModuleExecutor) Class.forName(className).getConstructor(String.class, Long.class).newInstance(operationName, technicianID);
	}

	/** Takes the status and message of an operation out of its output, leaving the records. */
	public void removeOperationStatus(LinkedHashMap outputDataHash)
	{
		// Removes the keys in place; a key that is absent is ignored.
		outputDataHash.remove("OPERATIONSTATUS");
		outputDataHash.remove("MESSAGE");
	}

	/** An error with its code: {"operation": {"name", "result": {"status", "statuscode", "message"}}}, as JSON or XML. */
	public void sendXMLErrorResponse(String status, String message, String operation, HttpServletResponse response, String format, int errorCode, Long technicianID) throws Exception
	{
		// The code goes into statuscode, next to status and message.
		JSONObject result = new JSONObject().put("status", status).put("statuscode", errorCode).put("message", message);
		JSONObject output = new JSONObject().put("operation", new JSONObject().put("name", operation).put("result", result));
		// XML.toString writes the nested objects as elements, wrapped in the API and response
		// elements of a v1 XML answer.
		writeOutputResponse("json".equalsIgnoreCase(format) ? output.toString() : "<API version='1.0'><response>" + XML.toString(output) + "</response></API>", response, format, operation);
	}

	public void sendXMLErrorResponse(String status, Exception exception, String operation, HttpServletResponse response, String format, int errorCode, Long technicianID) throws Exception
	{
		// A null exception message leaves the message field out, because JSONObject.put removes a
		// key given null.
		sendXMLErrorResponse(status, exception.getMessage(), operation, response, format, errorCode, technicianID);
	}

	/** The output document of a module, as XML or converted to JSON. */
	public void writeCMDBOutputResponse(Document document, HttpServletResponse response, String format) throws Exception
	{
		// The same document goes through SDPAPIJSONUtil for JSON and through SDPAPIXMLUtil for
		// XML.
		String output = "json".equalsIgnoreCase(format) ? SDPAPIJSONUtil.getInstance().getDocumentAsString(document).toString() : SDPAPIXMLUtil.getInstance().getDocumentAsString(document);
		writeOutputResponse(output, response, format, null);
	}

	/** {"operation": {"name", "result": {"status", "message"}}}, as JSON or XML. */
	public void sendErrorResponse(String status, String message, String operation, HttpServletResponse response, String format) throws Exception
	{
		// Same shape as the coded error answer, minus statuscode.
		JSONObject result = new JSONObject().put("operation", new JSONObject().put("name", operation).put("result", new JSONObject().put("status", status).put("message", message)));
		writeOutputResponse("json".equalsIgnoreCase(format) ? result.toString() : "<API version='1.0'><response>" + XML.toString(result) + "</response></API>", response, format, operation);
	}

	public void sendErrorResponse(String status, Exception exception, String operation, HttpServletResponse response, String format) throws Exception
	{
		sendErrorResponse(status, exception.getMessage(), operation, response, format);
	}

	/** Sends the file as an attachment named &lt;name&gt;.&lt;type&gt;, with the content type of its type (e.g. PDF). */
	public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String name, String type) throws Exception
	{
		String extension = type.toLowerCase();
		// The type is lowercased first, so type PDF with name report gives extension pdf and file
		// name report.pdf.
		response.setContentType(AttachmentUtil.getInstance().getContentType(extension));
		response.setHeader("Content-Disposition", AttachmentUtil.getInstance().getFileName(name + "." + extension, request.getHeader("User-Agent"), false));
		// The length is set before the copy. A missing file gives length 0 here, and then
		// Files.copy throws.
		response.setContentLengthLong(new File(filePath).length());
		Files.copy(Paths.get(filePath), response.getOutputStream());
	}

	public void writeOutputResponse(String output, HttpServletResponse response, String format, String operation) throws Exception
	{
		// Calling equalsIgnoreCase on the constant lets a null format through, and a null or any
		// value other than json is answered as XML.
		response.setContentType(("json".equalsIgnoreCase(format) ? "application/json" : "text/xml") + ";charset=UTF-8");
		response.getWriter().write(output);
	}
}

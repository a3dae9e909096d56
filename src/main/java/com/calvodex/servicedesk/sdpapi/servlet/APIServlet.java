/*
 * Serves API calls under the api path by checking the request, authenticating the caller, reading
 * its input and handing the work to a module executor. doPost runs a fixed chain: host allow-list,
 * remote-server rule, module lookup, API-enabled flag, key extraction, input reading and parsing,
 * key and format checks, operation check, authentication, role check and module execution. Each
 * failed step sends one error response through SDPAPIUtil.sendXMLErrorResponse with a numeric code
 * and returns at once, so no later step runs. The order matters, because each step relies on
 * values such as techKey, urlTokenList or keyDO set by earlier ones.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class APIServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(APIServlet.class.getName());
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. It is compared with the byte length of the input in the
     * platform default charset, not with its character count.
     */
    private static final Long MAXSIZE = 10L * 1024 * 1024;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET is handled exactly like POST, so all parameters may come from the query string.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The encoding must be set before the first getParameter call, otherwise parameters would
        // already be decoded with the container default.
        request.setCharacterEncoding("UTF-8");
        boolean bypassAuthentication = false;
        // The client name is taken from the APICLIENT header, then the requestFrom header, then
        // the requestFrom parameter, stopping at the first non-null value.
        String apiClient = request.getHeader("APICLIENT");
        if (apiClient == null) {
            apiClient = request.getHeader("requestFrom");
            if (apiClient == null) {
                apiClient = request.getParameter("requestFrom");
            }
        }
        String operationName = null;
        operationName = request.getParameter("OPERATION_NAME");
        String format = request.getParameter("format");
        // A missing or empty format means json. Its value is only checked later, and the earlier
        // error responses mostly force "xml" anyway.
        if (format == null || format.equals("")) {
            format = "json";
        }
        format = format.toLowerCase();

        try {
            String hostAddress = request.getRemoteAddr();
            // The allow-list check runs before anything else, so a blocked host always gets an xml
            // error with code 3015, whatever format it asked for.
            if (!SDPAPIUtil.getInstance().isAllowed(hostAddress)) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "API access is not available for the host " + hostAddress, "", response, "xml", 3015, null);
                return;
            }
            // decode the request path and remove "/api" from it
            String reqPath = URLDecoder.decode(request.getRequestURI(), "UTF-8").replaceAll("/api", "");
            APIResourceBundle bnd = new APIResourceBundle(request.getLocale());
            String entityName = request.getParameter("ENTITY_NAME");
            // In remote-server mode every request must name ENTITY_NAME.
            if (isRemoteServer() && entityName == null) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", bnd.getString("sdp.api.remoteserver.operations.warning"), "", response, format, 3006, null);
                return;
            }

            String module = SDPAPIUtil.getInstance().getModuleFromPath(reqPath);
            String executorName = SDPAPIUtil.getInstance().getModuleClassName(module);
            // An unknown module ends the request with a plain 404, not an API error body. This
            // check runs before the API-enabled check, so an unknown module gets 404 even while
            // the API is disabled.
            if (executorName == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            ArrayList<String> urlTokenList = null;
            if (module != null && !module.equals("")) {
                urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(reqPath);
            }

            if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "API is disabled. Operation not performed.", operationName, response, "xml", 3017, null);
                return;
            }

            Boolean isURLRequest = Boolean.FALSE;
            String techKey = request.getParameter("TECHNICIAN_KEY");
            if (techKey != null) {
                techKey = techKey.trim();
            }

            // For the two mobile clients, TECHNICIAN_KEY is replaced by AUTHTOKEN from the header
            // or, failing that, the parameter. A mobile request without AUTHTOKEN is rejected with
            // code 3003.
            if (apiClient != null && (apiClient.equals("sdp_mobile") || apiClient.equals("sdpmobilenative"))) {
                techKey = request.getHeader("AUTHTOKEN");
                if (techKey == null) {
                    techKey = request.getParameter("AUTHTOKEN");
                }
                if (techKey == null) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "AUTHTOKEN not found in the request", "", response, "xml", 3003, null);
                    return;
                }
            }
            String xmlContentStr = null;
            Document inputXmlDoc = null;
            JSONObject inputJSON = null;

            // More than one path token marks a URL-style request. Such a request reads no input,
            // and its operation comes from the path further down.
            if (urlTokenList.size() > 1) {
                isURLRequest = Boolean.TRUE;
            }
            if (isURLRequest == false) {
                // Input comes from the INPUT_DATA header first, then the INPUT_DATA parameter, and
                // only when both are absent from the body or an uploaded file.
                if (request.getHeader("INPUT_DATA") == null && request.getParameter("INPUT_DATA") == null) {
                    BufferedReader reader = null;
                    InputStream inputStream = null;
                    // For a multipart request only the first uploaded item is read. An item that
                    // carries an exception is rejected with code 3003. The message names the
                    // extension rule when file extensions are configured, and the size limit
                    // otherwise.
                    if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                        ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                        UploadedFileItem inputFileItem = fileList.get(0);
                        if (inputFileItem.getException() != null) {
                            logger.log(Level.SEVERE, "Restricted due to largefilesize or restricted file extention/contenttype");
                            SDResourceBundle sbnd = new SDResourceBundle(request);
                            String[] error = new String[]{fileList.get(0).getFileName(), ServiceDeskUtil.getInstance().getFileAttachmentSize()};
                            String extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
                            String message = "";
                            if (extension != null && !"".equals(extension.trim())) {
                                message = "sdp.api.attachment.fail.reasons";
                            } else {
                                message = "sdp.api.attachment.upload.size.failed";
                            }
                            String errorMessage = sbnd.getString(message, error);
                            SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", errorMessage, "", response, "xml", 3003, null);
                            return;
                        }
                        inputStream = fileList.get(0).getDiskFileItem().getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
                    }
                    String message = null;
                    // Lines are joined with "\n" and the last line terminator is dropped, so
                    // "a\r\nb\n" is read as "a\nb".
                    while ((message = reader.readLine()) != null) {
                        if (xmlContentStr != null) {
                            xmlContentStr = xmlContentStr + "\n" + message;
                        } else {
                            xmlContentStr = message;
                        }
                    }
                    // Only the uploaded-file stream is closed here; the request input stream is
                    // not.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } else if (request.getHeader("INPUT_DATA") != null) {
                    xmlContentStr = request.getHeader("INPUT_DATA");
                } else if (request.getParameter("INPUT_DATA") != null) {
                    xmlContentStr = request.getParameter("INPUT_DATA");
                }
                if (xmlContentStr == null || "".equals(xmlContentStr)) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "No XML data specified.", "", response, "xml", 3003, null);
                    return;
                }
                // The raw text must start with one of these two prefixes, even before any parsing
                // is tried.
                if (!(xmlContentStr.startsWith("<?xml version=") || xmlContentStr.startsWith("<API version="))) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid XML OR request Format.", "", response, "xml", 3004, null);
                    return;
                }

                byte bytes[] = xmlContentStr.getBytes();
                int xmlContentStrLength = bytes.length;

                if (xmlContentStrLength == 0) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Input xml cannot be empty or null.", "", response, "xml", 3012, null);
                    return;
                }

                // A body of 10,485,761 bytes is rejected with code 3011, while 10,485,760 bytes
                // passes.
                if (xmlContentStrLength > MAXSIZE) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Maximum size limit exceeded.", "", response, "xml", 3011, null);
                    return;
                }
                try {
                    InputSource inputSrc = new InputSource(new StringReader(xmlContentStr));
                    inputSrc.setEncoding("UTF-8");
                    // The text is first parsed as XML with the document builder from SecurityUtil.
                    // If that throws, it is parsed as a JSONObject. If that fails too, the
                    // JSONException reaches the outer catch, which answers with code 3001.
                    inputXmlDoc = SecurityUtil.getDocumentBuilder().parse(inputSrc);

                } catch (Exception e) {
                    // not XML, so the input is read as JSON
                    e.printStackTrace();
                    inputJSON = new JSONObject(xmlContentStr);
                }
                if (inputXmlDoc == null && inputJSON == null) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid XML OR request Format.", "", response, "xml", 3004, null);
                    return;
                }
            }

            // An empty key or the literal text "null" counts as no key. Such a request goes on
            // only when ServiceDeskUtil reports a login id. bypassAuthentication then skips
            // authenticateTech and the role check, and the user id comes from ServiceDeskUtil.
            if (techKey == null || techKey.trim().equals("") || techKey.equals("null")) {
                bypassAuthentication = ServiceDeskUtil.getInstance().getLoginId() != null;
                if (!bypassAuthentication) {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "API key not found in request, API Key should be passed as a POST attribute in the name TECHNICIAN_KEY", "", response, format, 3005, null);
                    return;
                }
            }
            // Only xml and json are accepted as output formats. Any other value, for example
            // "csv", is rejected with code 3014 in xml.
            if ("xml".equalsIgnoreCase(format) || "json".equalsIgnoreCase(format)) {
            } else {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid output format '" + format + "' specified.", "", response, "xml", 3014, null);
                return;
            }

            
            try {
                if (isURLRequest == false) {
                    // A request with input must name one of the four operations in OPERATION_NAME.
                    if (!"read".equals(operationName) && !"add".equals(operationName) && !"update".equals(operationName) && !"delete".equals(operationName)) {
                        SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid operation name.", "", response, format, 3006, null);
                        return;
                    }
                } else {
                    // A URL-style request whose decoded path contains "delete" anywhere becomes a
                    // delete; every other path becomes a read.
                    if (reqPath.indexOf("delete") >= 0) {
                        operationName = "delete";
                    } else {
                        operationName = "read";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Operation name is not found or invalid operation name.", "", response, format, 3006, null);
                return;
            }
            logger.log(Level.INFO, "SDPAPI ENABLED - operation name {0}", operationName);

            DataObject keyDO = null;
            try {
                if (!bypassAuthentication) {
                    // authenticateTech receives the key, the client and the operation. An
                    // SDPAPIException passes its own error code on to the response, and any other
                    // failure is answered with 3001.
                    keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, apiClient, operationName);
                }
            } catch (SDPAPIException sdpapiex) {
                sdpapiex.printStackTrace();
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", sdpapiex, operationName, response, format, sdpapiex.getErrorCode(), null);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", e, operationName, response, format, 3001, null);
                return;
            }
            // An empty or null key record means the key matched nothing, which gives code 3007.
            if (!bypassAuthentication && (keyDO == null || keyDO.isEmpty())) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Authentication failed for input key. Operation not performed.", operationName, response, format, 3007, null);
                return;
            }
            Long technicianID = bypassAuthentication ? ServiceDeskUtil.getInstance().getUserId() : SDPAPIUtil.getInstance().getTechnicianID(keyDO);
            // A technician id of -1 means none could be resolved for the authenticated key.
            if (!bypassAuthentication && technicianID == -1L) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Unable to get the technician information. Operation not performed.", operationName, response, format, 3001, technicianID);
                return;
            }

            if (!bypassAuthentication) {
                Credential crd = SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
                // The resource bundle switches to the technician's stored locale, so the
                // access-denied text is in their language.
                bnd = new APIResourceBundle(getLocale(technicianID));
                String roleName = null;
                // Each operation maps to one role. For example, an update needs ModifyInventoryWS,
                // and a caller without it gets an SDPAPIException.
                if (operationName.equals("read")) {
                    roleName = "ViewInventoryWS";
                } else if (operationName.equals("add")) {
                    roleName = "CreateInventoryWS";
                } else if (operationName.equals("update")) {
                    roleName = "ModifyInventoryWS";
                } else if (operationName.equals("delete")) {
                    roleName = "DeleteInventoryWS";
                }
                if (!crd.getRoles().contains(roleName)) {
                    Object param[] = new Object[1];
                    param[0] = operationName;
                    // This exception is caught by the outer handler, which sends its message in
                    // xml with code 3015.
                    throw new SDPAPIException(bnd.getString("sdp.api.access.denied", param), 3015);
                }
            }

            // The empty-module check runs only after authentication, so its error carries the
            // technician id.
            if (module == null || module.equals("")) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "No module specified in the request.", operationName, response, format, 3010, technicianID);
                return;
            }

            String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(module);
            if (moduleClassName == null || moduleClassName.equals("")) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Module provided in the request is not supported.", operationName, response, format, 3010, technicianID);
                return;
            }
            // A new executor is obtained for the module class, the operation and the technician.
            // It is given the decoded full request URL before it runs.
            SDPAPIModuleExecutor moduleExecutor = SDPAPIUtil.getInstance().getModuleExecutor(moduleClassName, operationName, technicianID);
            
            moduleExecutor.setRequestURL(URLDecoder.decode(request.getRequestURL().toString(), "UTF-8"));

            try {
                Document outputXmlDoc = null;
                // JSON input takes precedence. A URL-style request has neither input, so the
                // executor gets a null document and works from urlTokenList.
                if (inputJSON != null) {
                    outputXmlDoc = (Document) moduleExecutor.performOperation(inputJSON, urlTokenList, null);
                } else {
                    outputXmlDoc = (Document) moduleExecutor.performOperation(inputXmlDoc, urlTokenList, null);
                }
                // A null result or a document with no child nodes counts as failure, code 3001.
                // Only a non-empty document is written out, in the requested format.
                if (outputXmlDoc != null && outputXmlDoc.hasChildNodes()) {
                    logger.log(Level.INFO, "Writing output response for operation name - {0}", operationName);
                    SDPAPIUtil.getInstance().writeCMDBOutputResponse(outputXmlDoc, response, format);
                } else {
                    SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Error when performing required operation.", operationName, response, format, 3001, technicianID);
                }
            } catch (SDPAPIException sdpex) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", sdpex, operationName, response, format, sdpex.getErrorCode(), technicianID);
            } catch (Exception e) {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", e, operationName, response, format, 3001, technicianID);
            }
        } catch (SDPAPIException sdex) {
            try {
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", sdex.getMessage(), operationName, response, "xml", 3015, null);
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred when processing request.", exp);
            }
        } catch (Exception e) {
            try {
                logger.log(Level.SEVERE, "Exception occurred when processing request.", e);
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Error when processing request - " + e.getMessage(), operationName, response, "xml", 3001, null);
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred when processing request.", exp);
            }
        }
    }

    /**
     * A missing stored locale falls back to en_US. The value must have the language_country form,
     * so "fr_FR" gives Locale("fr", "FR"), while a value without an underscore leaves no tmp[1]
     * and throws ArrayIndexOutOfBoundsException.
     */
    private Locale getLocale(Long technicianId) throws Exception {
        String localeStr = ResourcesUtil.getInstance().getUserLocale(technicianId);
        if (localeStr == null) {
            localeStr = "en_US";
        }
        String tmp[] = localeStr.split("_");
        return new Locale(tmp[0], tmp[1]);
    }

    /**
     * Reads the cached GlobalConfig row whose CATEGORY is IsRemoteServer. Boolean.valueOf is true
     * only for "true" in any letter case, so "TRUE" enables remote mode while "yes" or a missing
     * row does not.
     */
    private Boolean isRemoteServer() throws Exception {
        boolean isRemote = false;
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String paramVal = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", 2, false));
        if (paramVal != null && Boolean.valueOf(paramVal)) {
            isRemote = true;
        }
        return isRemote;
    }
}

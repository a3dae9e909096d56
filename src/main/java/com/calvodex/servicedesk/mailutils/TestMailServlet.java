/*
 * Serves the admin mail-test operations as JSON responses. doGet dispatches on the command
 * parameter: it fetches a sample incoming mail, reads pending and error-folder mail counts, moves
 * error-folder mails back to the inbox, or downloads a zip of error mails. doPost first checks the
 * caller's role, then sends a sample outgoing mail. Each handler builds a JSONObject with
 * localized messages from an SDResourceBundle made from the request and writes it through
 * MailUtilities.writeResponse, except the zip download, which streams the file. Mail failures
 * arrive as MailException and are turned into response messages by error code, and unknown
 * commands get a not-supported failure from notfound.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestMailServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(TestMailServlet.class.getName());

    /**
     * getErrorMailZip is matched case-sensitively, while the other commands use equalsIgnoreCase,
     * so "GETERRORMAILZIP" falls through to notfound but "FETCHSAMPLEMAIL" is served.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException{
        logger.log(Level.INFO, "Inside doGet of testmail servlet");
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "inside TestMailServlet doGet method. command :: {0}", commandStr);
        if("getErrorMailZip".equals(commandStr)) {
            try {
                getErrorMailZip(request, response);
            } catch (Exception ex) {
                JSONObject failure = new JSONObject();
                MailUtilities.writeFailure(failure, "Failed to generate errormail logs zip for download");
                MailUtilities.writeResponse(response, failure);
                logger.log(Level.SEVERE, "EXception while getting error mail zip", ex);
            }
        } else if ("fetchSampleMail".equalsIgnoreCase(commandStr)) {
            try {
                fetchSampleMail(request, response);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while fetching sample mail", ex);
            }
        } else if (("getPendingCount".equalsIgnoreCase(commandStr))) {
            // getPendingCount catches its own exceptions, so no try is needed here.
            getPendingCount(request, response);
        }   else if ("moveMails".equalsIgnoreCase(commandStr)) {
            try {
                moveMails(request, response);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while moving mails", ex);
            }
        } else {
            notfound(request, response);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        // Allowed callers hold SDAdmin, or SDOrgAdmin when MDHThreadLocal reports an ESM
        // directory; everyone else gets 403 and no command runs.
        if (!request.isUserInRole("SDAdmin") && !(MDHThreadLocal.isESMDirectory() && request.isUserInRole("SDOrgAdmin"))) {
            logger.log(Level.INFO, "UnAuthorized User");
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
            try {
                // The localized error text is put on the request after sendError; a failure to
                // build it is only logged.
                request.setAttribute("ErrorMsg", (new SDResourceBundle(request)).getString("sdp.common.header.autherror"));
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "EXception while setting errormsg attribute in request header", ex);
            }
            return;
        }
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "inside TestMailServlet doPost method. command :: {0}", commandStr);
        // Only sendSampleMail is served over POST, and the command is matched case-sensitively.
        if ("sendSampleMail".equals(commandStr)) {
            try {
                sendSampleMail(request, response);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while sending sample mail", ex);
            }
        } else {
            notfound(request, response);
        }
    }

    private void fetchSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception{
        logger.log(Level.INFO, "inside fetchSampleMail");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String mailServer = request.getParameter("mailServer");
        String authType = request.getParameter("authType");
        JSONObject result = new JSONObject();
        try{
            // The bridge implementation is loaded by class name and instantiated on every call. A
            // failure here is not a MailException, so it escapes this method to doGet's log-only
            // catch.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            HashMap<String, String> mail = sdpBridge.getSampleMail(mailServer,authType);
            result.put("response_status", MailUtilities.constructResponseMessage("success",bnd.getString("sdp.admin.testmail.incoming.success")));
            result.put("samplemail",mail);
        }catch(MailException me){
            logger.log(Level.SEVERE, "Exception while fetching sample mail", me);
            int errorCode = me.getErrorCode();
            // 405 reports the server as not configured, 407 turns an empty mailbox into a success
            // message, 406 uses the exception message as the detail, and any other code falls to
            // the default.
            switch(errorCode){
                case 405 :
                    logger.log(Level.FINE, "Mail server is not configured");
                    result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.nomailserver")));
                    break;
                case 407 :
                    logger.log(Level.INFO, "Mailbox is empty");
                    result.put("response_status", MailUtilities.constructResponseMessage("success",bnd.getString("sdp.admin.testmail.mailbox.empty")));
                    break;
                case 406 :
                    logger.log(Level.INFO, "Failed to connect to the inbox");
                    result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), me.getMessage()));
                    break;
                default :
                    logger.log(Level.INFO, "Error occurred while fetching sample mail");
                    // The default detail prefers the cause's message: a MailException wrapping a
                    // cause whose message is "timeout" yields the error label, a space, then
                    // "timeout".
                    String message = me.getMessage();
                    if(me.getCause() != null) {
                       message = me.getCause().getMessage();
                    }
                    result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.error") + " " + message));
            }
        }
        // Written after success and after every MailException code alike, since the switch only
        // fills response_status.
        MailUtilities.writeResponse(response, result);
    }

    private void sendSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        logger.log(Level.INFO, "inside sendSampleMail");
        String mailServer = request.getParameter("mailServer");
        String authType = request.getParameter("authType");
        String toAddress = request.getParameter("testMailAddress");
        String accountIdStr = request.getParameter("accountId");
        Long accountId = null;
        HashMap mspThreadLocal = null;
        // Under an MSP license the account is placed in MSPThreadLocal for the send: accountId "0"
        // becomes null, and "42" becomes the string "42" under key "1". The previous map is saved
        // so the finally block below can restore it.
        if(ServiceDeskUtil.isMSPLicense()){
            if(accountIdStr != null){
                accountId = Long.valueOf(accountIdStr);
            }
            if(accountId != null && accountId.equals(0L)){
                accountId = null;
            }
            mspThreadLocal = MSPThreadLocal.get();
            HashMap accMap = new HashMap();
            accMap.put("1", accountId != null ? accountId.toString() : accountId);
            MSPThreadLocal.set(accMap);
        }
        JSONObject result = new JSONObject();
        // A missing or empty testMailAddress returns a failure before any MailSender is created.
        if (toAddress == null || "".equals(toAddress)) {
            logger.log(Level.SEVERE, "Invalid toaddress");
            result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.invalidto") ));
        } else {
            MailSender mailSender = null;
            try{
                mailSender = MailSender.getInstance(mailServer,authType);
                // The sample is HTML, with body and subject supplied by the chosen MailSender, and
                // it is built without notification properties.
                OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(toAddress).setContentType("text/html").setDescription(mailSender.getSampleMailContent()).setTitle(mailSender.getSampleSubject()).build();
                // On success the sender's own JSON replaces result entirely.
                result = mailSender.sendSampleMail(outgoingMail);
            } catch(MailException me) {
                // mailSender is still null when getInstance itself threw, so the sender's cause
                // logging runs only if a sender was obtained.
                if(mailSender != null) {
                    mailSender.logWithCause(Level.SEVERE, "Mail Exception while sending sample mail", me);
                }
                int errorCode = me.getErrorCode();
                // Only 405 gets its own message here; every other code uses the cause-first
                // detail, as in fetchSampleMail.
                if(errorCode == 405) {
                    logger.log(Level.FINE, "Mail server is not configured");
                    result.put("response_status", MailUtilities.constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.nomailserver")));
                } else {
                    logger.log(Level.INFO, "Error occurred while sending sample mail");
                    String message = me.getMessage();
                    if(me.getCause() != null) {
                       message = me.getCause().getMessage();
                    }
                    result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.error") + " " + message));
                }
            } finally {
                // Restores the saved MSPThreadLocal map whether the send succeeded or threw.
                if(ServiceDeskUtil.isMSPLicense()){
                    MSPThreadLocal.set(mspThreadLocal);
                }
            }
        }        
        MailUtilities.writeResponse(response, result);
    }

    private void getPendingCount(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultObj = new JSONObject();
        SDResourceBundle bnd = null;
        try {
            bnd = new SDResourceBundle(request);
            // One connection map supplies both the inbox and the error-folder connection results
            // and counts.
            FetcherConnectionMap connMap = MailUtilities.getInstance().getIncomingConnectionMap(true);
            JSONObject inbox = new JSONObject();
            JSONObject additionalwarning = new JSONObject();
            long conRes = connMap.getConnectionResult();
            Boolean errorFolderOption = (Boolean)MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED");
            // A connection result of 1 is the only value treated as connected; any other value is
            // passed to getMailErrorMessage and written as the inbox failure.
            if (conRes != 1L) {
                MailUtilities.writeFailure(inbox, bnd.getString("mail.inbox.folder.connectivity", new String[]{MailUtilities.getInstance().getMailErrorMessage((int) conRes)}));
            } else {
                // The quota warning is added whenever this cache entry exists; its value is never
                // read.
                if(CacheUtil.getFromCache("RECOVERABLE_QUOTA_NOTIFICATION") != null) {
                    MailUtilities.writeFailure(additionalwarning, bnd.getString("mail.recoverable.outofquota.warning", new String[]{bnd.getString("mail.recoverable.outofquota.notif.kb")}));
                    resultObj.put("additionalwarning", additionalwarning);
                }
                inbox.put("status", "success");
                inbox.put("pendingCount", connMap.getPendingCount());
                // Error-folder details are added only when ERRORFOLDERENABLED is set and the inbox
                // connected.
                if (errorFolderOption) {
                    JSONObject errorFolder = new JSONObject();
                    Long errRes = connMap.getErrorConnectionResult();
                    if (errRes != null && errRes.longValue() == 1L) {
                        errorFolder.put("status", "success");
                        errorFolder.put("errorMailsCount", connMap.getErrorMailsCount());

                    } else {
                        // A null error result is passed on as null; otherwise it is narrowed to an
                        // Integer for the message lookup.
                        MailUtilities.writeFailure(errorFolder, bnd.getString("mail.error.folder.connectivity", new String[]{MailUtilities.getInstance().getErrorFolderExceptionMessage(errRes == null ? null : Integer.valueOf(errRes.intValue()))}));
                    }
                    resultObj.put("errorFolder", errorFolder);
                }
            }
            resultObj.put("inbox", inbox);
        } catch(Exception ex) {
            logger.log(Level.INFO, "Exception occurred while getting pending mail count");
            JSONObject inbox = new JSONObject();
            // bnd is null when the SDResourceBundle constructor itself threw, so a fixed English
            // message is used instead.
            MailUtilities.writeFailure(inbox, bnd != null ? bnd.getString("mail.pending.count.error") : "Unknown error occurred while getting pending count");
            resultObj.put("inbox", inbox);
        }
        MailUtilities.writeResponse(response, resultObj);
    }

    private void moveMails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject resultObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(request);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("operation", "edit");
        paramsMap.put("module", "common_mail_property");
        paramsMap.put("action", "movemails");
        // This result code is recorded in config history. It stays 1 on success; 402 maps to 2,
        // 403 to 3, 401 to 4 (written as info rather than failure), and any other code to 2.
        int result = 1;
        try{
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            HashMap<String, Integer> countMap = sdpBridge.moveMailsToInbox();
            resultObj.put("count", countMap);
            MailUtilities.writeSuccess(resultObj, bnd.getString("mail.error.folder.move.success"));
        } catch(MailException me) {
            logger.log(Level.SEVERE, "Exception occurred while moving mails", me);
            int errorCode = me.getErrorCode();
            switch (errorCode) {
                case 402:
                    result = 2;
                    MailUtilities.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure.inaccessible"));
                    break;
                case 403:
                    result = 3;
                    MailUtilities.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure.1"));
                    break;
                case 401:
                    result = 4;
                    MailUtilities.writeInfo(resultObj, bnd.getString("mail.error.folder.move.info.1"));
                    break;
                default:
                    result = 2;
                    MailUtilities.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure"));
                    break;
            }
        }
        // History is written after success and after any MailException, but not when another
        // exception escapes to doGet's log-only catch.
        paramsMap.put("movemails_result", result);
        MailUtilities.getInstance().populateMailConfigHistory(null, null, paramsMap);
        MailUtilities.writeResponse(response, resultObj);
    }

    private void getErrorMailZip(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Resolved by name at runtime. The zip path comes back as a String, and null sends an info
        // response instead of a download.
        Class ErrorMailUtil = Class.forName("com.calvodex.servicedesk.mail.core.util.ErrorMailUtil");
        Method getInstanceMethod = ErrorMailUtil.getMethod("getInstance");
        Object utilObject = getInstanceMethod.invoke(ErrorMailUtil);
        Method getErrorMailsZipMethod = ErrorMailUtil.getMethod("createErrorMailZip");
        String errorMailZip = (String) getErrorMailsZipMethod.invoke(utilObject);
        if(errorMailZip != null) {
            File errorMailZipFile = new File(errorMailZip);
            // If a path is returned but no file exists there, nothing is written to the response.
            if(errorMailZipFile.exists()) {
                try{
                    downloadFile(errorMailZipFile, request, response);
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred while downloading errormail log", ex);
                } finally {
                    // Deletes the zip even when streaming failed; downloadFile already deletes it
                    // on success, hence the exists check.
                    if(errorMailZipFile.exists()) {
                        errorMailZipFile.delete();
                    }
                }
            }
        } else {
            JSONObject resultObj = new JSONObject();
            MailUtilities.writeInfo(resultObj, "No errormail files available to generate zip file");
            MailUtilities.writeResponse(response, resultObj);
        }
    }

    /**
     *   Streams the given file to the response as a download and deletes it afterwards.
     */
    private void downloadFile(File f, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        try {
            if(f.exists()){
                String fileName = f.getName();
                // Copies in 4096-byte chunks through a buffered stream of the same size.
                int BUF_LEN = 4096;
                byte[] bufr = new byte[BUF_LEN];
                int c = 0 ;
                // The length is read before streaming starts and sent as Content-Length.
                int fileLength = (int)f.length();
                bis = new BufferedInputStream(new FileInputStream(f), BUF_LEN);
                response.setDateHeader("Expires", 0);
                response.setHeader("Pragma", "noCache");

                if (request.getProtocol().equals("HTTP/1.1")) {
                    response.setHeader("Cache-Control", "no-cache");
                }
                String agent = request.getHeader("USER-AGENT");
                // The extension is everything after the last dot: "errormails.zip" gives "zip",
                // and a name with no dot gives the whole name, since lastIndexOf returns -1.
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                // The disposition value comes from AttachmentUtil, based on the browser's user
                // agent, and is sent with a trailing semicolon.
                String encodedFileName = AttachmentUtil.getInstance().getFileName(fileName,agent,false);                
                response.setHeader("Content-Disposition", encodedFileName+";");
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "max-age=0");
                response.setContentType(AttachmentUtil.getInstance().getContentType(extension));
                response.setContentLength(fileLength);
                outs = response.getOutputStream();
                // read returns -1 at end of file; each pass writes only the c bytes actually read.
                while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) {
                    outs.write(bufr, 0, c);
                }
                // The transfer is recorded only after the full copy, with the request path, name,
                // size, parent directory, current user, the "Email Settings" label and the client
                // IP.
                SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), f.getName(), f.length(), f.getParent(), ServiceDeskUtil.getInstance().getUserId(), "Email Settings", SDPAPIUtil.getClientIP(request), false);
                f.delete();
            }
        } finally {
            // Flushes and closes the response stream and closes the file stream even if copying
            // threw.
            if (outs != null) {
                outs.flush();
                outs.close();
            }
            if (bis != null) {
                bis.close();
            }
        }
    }
    
    /**
     * Shared fallback for unknown commands on GET and POST; any error while building the response
     * is logged and leaves the response unwritten.
     */
    private void notfound(HttpServletRequest request, HttpServletResponse response) {
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            JSONObject result = new JSONObject();
            result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.api.errormessage.operation.notsupported")));
            MailUtilities.writeResponse(response, result);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while setting response", ex);
        }
    }
}

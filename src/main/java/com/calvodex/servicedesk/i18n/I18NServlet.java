/*
 * Handles translation edit requests posted with an action parameter of modify, reset or replace,
 * and delegates each storage change to I18NUtil for the current portal. Before dispatch, helpdesks
 * that are retired or whose licence has expired are refused with error 4510. Modify and reset read
 * the current bundle value first, then apply the change. They return the new value with the
 * modification count and record an admin audit entry. Replace returns only the new value. Every
 * outcome goes through writeResponse as a JSON result whose status comes from the first error
 * code, or 200 on success.
 */
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class I18NServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(I18NServlet.class.getName());
    /**
     * JSON field under which error text is attached to an SDPAPIException.
     */
    private static final String ERROR_HEADER = "message";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String action = request.getParameter("action");
        try {
            // Checked before the action is read, so a restricted helpdesk gets 4510 for every
            // request, including one with an unknown action, which would otherwise get 4001.
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                SDResourceBundle bnd = new SDResourceBundle(request);
                final String message = bnd.getString("mdh.restricted.portals.cud.msg");
                logger.log(Level.SEVERE, message);
                throw new SDPAPIException(4510, new JSONObject().put(ERROR_HEADER, message));
            }

            if ("modify".equals(action)) {
                handleModifyCall(request, response);
            } else if ("reset".equals(action)) {
                handleResetCall(request, response);
            } else if ("replace".equals(action)) {
                handleReplaceCall(request, response);
            } else {
                // An absent or unrecognised action gets code 4001 with the action echoed; a
                // missing parameter reads as Unknown Operation : 'null'.
                writeResponse(response, new SDPAPIException(4001, new JSONObject().put(ERROR_HEADER, "Unknown Operation : '" + action + "'")));
            }
        } catch (SDPAPIException ex) {
            writeResponse(response, ex);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Internal Error", e);
            writeResponse(response, new SDPAPIException(4004));
        }
    }

    private static void handleModifyCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final Long portalId = I18NUtil.getNullSafePortalId();
        final String key = request.getParameter("key");
        final String value = request.getParameter("value");
        final String language = request.getParameter("language");

        final String oldValue;
        final String newValue;
        try {
            // language must have the form ll_CC: it is split on underscores and the first two
            // parts build the Locale, so en_US gives Locale en, US. A value without an underscore
            // throws, and the catch below turns that into 4510.
            oldValue = ResourcesUtil.getInstance().getResourceBundle(new Locale(language.split("_")[0], language.split("_")[1])).getString(key);
            newValue = I18NUtil.getInstance().modifyI18nProp(key, value, language, portalId);
        } catch (Exception e) {
            // Failures while reading the old value or saving the new one reach the client as 4510
            // carrying the exception's message.
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_HEADER, e.getMessage()));
        }

        final int count = I18NUtil.getInstance().getMyModifCount(language, portalId);
        final JSONObject resultJson = new JSONObject();
        resultJson.put("new_value", newValue);
        resultJson.put("my_modification_count", count);
        // Audits the change as one edit of a translation, with the lowercased language as the
        // field name and the old and new values as the diff.
        final HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "translation", 1L, null);
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        fieldDiffArrayList.add(new FieldDiff(language.toLowerCase(), oldValue, newValue));
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
        writeResponse(response, resultJson);
    }

    private static void handleResetCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final Long portalId = I18NUtil.getNullSafePortalId();
        final String key = request.getParameter("key");
        final String language = request.getParameter("language");

        // No local catch here, so a malformed language or missing key ends as the generic 4004
        // from doPost.
        final String oldValue = ResourcesUtil.getInstance().getResourceBundle(new Locale(language.split("_")[0], language.split("_")[1])).getString(key);
        final String newValue = I18NUtil.getInstance().resetI18nProp(key, language, portalId);
        final int count = I18NUtil.getInstance().getMyModifCount(language, portalId);
        final JSONObject resultJson = new JSONObject();
        resultJson.put("new_value", newValue);
        resultJson.put("my_modification_count", count);
        final HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "translation", 1L, null);
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        fieldDiffArrayList.add(new FieldDiff(language.toLowerCase(), oldValue, newValue));
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
        writeResponse(response, resultJson);
    }

    private static void handleReplaceCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final Long portalId = I18NUtil.getNullSafePortalId();
        // key may repeat; all its values are passed together to replaceI18nProps.
        final String[] modKeys = request.getParameterValues("key");
        final String searchFor = request.getParameter("searchFor");
        final String replaceWith = request.getParameter("replaceWith");
        final String language = request.getParameter("language");
        final String newValue = I18NUtil.getInstance().replaceI18nProps(searchFor, replaceWith, modKeys, language, portalId);
        final JSONObject resultJson = new JSONObject();
        resultJson.put("new_value", newValue);
        writeResponse(response, resultJson);
    }

    /**
     * Accepts a JSONObject for success, or one SDPAPIException or an array of them for failure.
     * Any other type, including null, is logged and replaced with error 4004.
     */
    public static void writeResponse(HttpServletResponse response, Object errorsOrResultJson) {
        boolean isFailure = errorsOrResultJson instanceof SDPAPIException || errorsOrResultJson instanceof SDPAPIException[];
        final boolean isSuccess = errorsOrResultJson instanceof JSONObject;
        if (!isSuccess && !isFailure) {
            logger.log(Level.SEVERE, "writeResponse supports writing only SDPAPIException, SDPAPIException[] or JSONObject. Provided {0}", errorsOrResultJson == null ? "null" : errorsOrResultJson.getClass());
            errorsOrResultJson = new SDPAPIException(4004);
            isFailure = true;
        }

        // Success data or failure messages are wrapped under a result entity and rendered as for a
        // GET operation.
        final EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result");
        final EntityMessages em = new EntityMessages();
        er.addMessages(em);
        SDPAPIException[] exceptions = new SDPAPIException[0];
        if (isSuccess) {
            er.setData((JSONObject) errorsOrResultJson);
        } else {
            exceptions = errorsOrResultJson instanceof SDPAPIException[] ? ((SDPAPIException[]) errorsOrResultJson) : new SDPAPIException[]{(SDPAPIException) errorsOrResultJson};
            for (final SDPAPIException se : exceptions) {
                em.addFailure(se);
            }
        }
        // Only the first exception's error code sets the HTTP status.
        final int status = isFailure ? APIFrameworkUtil.getHttpStatusCode(exceptions[0].getErrorCode()) : 200;
        APIFrameworkUtil.writeResponse(response, er.getResultJSON(EntityOperation.GET).toString(), "application/json", status);
    }
}

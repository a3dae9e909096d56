/*
 * Keeps the single network proxy configuration. It reads the configuration from the
 * NetworkProxyDetails table into a cached ProxySettingsForm, and saves or deletes it from an admin
 * request. It then pushes the result to the upload tool and, on ServiceDesk builds, to the APNS
 * client. A save copies the cached form, overlays the request values, decrypts the RSA-sent
 * password, validates host and port, writes the row, and audits a before/after comparison. Get the
 * object through getInstance, because that is where the shared message helper is set.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxySettingsUtil
{
    private static Logger logger = Logger.getLogger(ProxySettingsUtil.class.getName());
    private static ProxySettingsUtil proxyUtil = null;
    /**
     * Set only on the first getInstance call, and the methods that append messages depend on it
     * being non-null.
     */
    private static MessageUtil messageUtil = null;
    
    /**
     * Creates the instance under the class lock, so concurrent first callers share one object and
     * messageUtil is set once.
     */
    public static synchronized ProxySettingsUtil getInstance()
    {
        if (proxyUtil == null) {
            proxyUtil = new ProxySettingsUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return proxyUtil;
    }
    
    /**
     * Pairs each request parameter name with the form property that SDFormUtil fills from it.
     */
    private Map getProxyHtmlToJFormMap() throws Exception {
        final Map htmlToJForm = new LinkedHashMap();
        htmlToJForm.put("proxyHost", "ProxyHost");
        htmlToJForm.put("proxyPort", "ProxyPort");
        htmlToJForm.put("proxyUserName", "ProxyUserName");
        htmlToJForm.put("proxyPassword", "ProxyPassword");
        return htmlToJForm;
    }
    
    /**
     * Returns the cached form when present. Otherwise it reads NetworkProxyDetails, fills the form
     * from the first row with the password decoded from its stored form, and caches it under the
     * table name. An empty table still caches a blank form whose proxyId is null, which
     * isProxyConfigured reads as no proxy.
     */
    public ProxySettingsForm getProxyDetails() throws Exception {
        ProxySettingsForm proxyForm = (ProxySettingsForm)CacheUtil.getFromCache("PROXY_FORM_DETAILS");
        if (proxyForm == null) {
            proxyForm = new ProxySettingsForm();
            final SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
            proxyQuery.addSelectColumn(new Column("NetworkProxyDetails", "*"));
            final DataObject proxyDOB = ResourcesUtil.getInstance().get(proxyQuery);
            if (!proxyDOB.isEmpty()) {
                final Row proxyRow = proxyDOB.getRow("NetworkProxyDetails");
                proxyForm.setProxyId((Long)proxyRow.get("ID"));
                proxyForm.setProxyHost((String)proxyRow.get("HOST"));
                proxyForm.setProxyPort((String)proxyRow.get("PORT"));
                proxyForm.setProxyUserName((String)proxyRow.get("USERNAME"));
                proxyForm.setProxyPassword(Encoder.convertFromBase((String)proxyRow.get("PASSWORD")));
            }
            final ArrayList tableNames = new ArrayList();
            tableNames.add("NetworkProxyDetails");
            CacheUtil.addToCache("PROXY_FORM_DETAILS", proxyForm, tableNames);
        }
        return proxyForm;
    }
    
    /**
     * Inserts a row when the table is empty and updates the existing one otherwise. A blank host
     * or port appends an error and returns before any write, audit or propagation.
     */
    public void addUpdateProxyDetails(final SDRequestWrapper sdRequest) throws Exception {
        final SelectQuery proxyQuery = new SelectQueryImpl(new Table("NetworkProxyDetails"));
        final ProxySettingsForm cachedForm = this.getProxyDetails();
        // Works on a copy, so loading request values below never changes the cached form that
        // getProxyDetails returns.
        final ProxySettingsForm proxyForm = new ProxySettingsForm();
        proxyForm.setProxyId(cachedForm.getProxyId());
        proxyForm.setProxyHost(cachedForm.getProxyHost());
        proxyForm.setProxyPort(cachedForm.getProxyPort());
        proxyForm.setProxyUserName(cachedForm.getProxyUserName());
        proxyForm.setProxyPassword(cachedForm.getProxyPassword());
        final DataObject proxyDOB = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria)null);
        // Snapshot taken before any change, which the audit compares with proxyDOB after the
        // write.
        final DataObject oldProxyDo = (DataObject)proxyDOB.clone();
        Row proxyRow = null;
        proxyRow = (proxyDOB.isEmpty() ? new Row("NetworkProxyDetails") : proxyDOB.getRow("NetworkProxyDetails"));
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(proxyForm, sdRequest, this.getProxyHtmlToJFormMap());
        String proxyPassword = proxyForm.getProxyPassword();
        // The password arrives RSA-encrypted, so it is decrypted before it is stored or passed on.
        proxyForm.setProxyPassword(SecurityUtil.getInstance().decryptDataWithRSA(proxyPassword));
        if ("".equals(proxyForm.getProxyHost().trim())) {
            this.constructProxyErrorMsg(sdRequest, "host");
            return;
        }
        if ("".equals(proxyForm.getProxyPort().trim())) {
            this.constructProxyErrorMsg(sdRequest, "port");
            return;
        }
        // The password counts as changed unless the request says proxyPwdChanged=false and a row
        // already exists. On a first save the submitted password is always written.
        Boolean isProxyPwdChanged = true;
        final String proxyPwdChanged = sdRequest.getParameter("proxyPwdChanged");
        if (proxyPwdChanged != null && "false".equals(proxyPwdChanged)) {
            if (!proxyDOB.isEmpty()) {
                isProxyPwdChanged = false;
                // Decoding the stored password gives proxyForm the plain value sent to the upload
                // tool and APNS client below. The false flag leaves the PASSWORD column untouched.
                proxyForm.setProxyPassword(Encoder.convertFromBase((String)proxyRow.get("PASSWORD")));
            }
        }
        this.populateProxyValuesInRow(proxyRow, proxyForm, isProxyPwdChanged);
        String messageKey = "";
        if (!proxyDOB.isEmpty()) {
            proxyDOB.updateRow(proxyRow);
            ResourcesUtil.getInstance().update(proxyDOB);
            messageKey = "admin.proxy.update.success";
        }
        else {
            proxyDOB.addRow(proxyRow);
            ResourcesUtil.getInstance().add(proxyDOB);
            messageKey = "sdp.admin.proxy.save.success";
        }
        final HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "proxy_setting", Long.valueOf(1L), null);
        try {
            // The flag is set only around the audit call and removed in finally, so it does not
            // stay on this thread even if auditing throws.
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(proxyDOB, oldProxyDo, paramMap);
        }
        finally {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }
        // When proxyForm.isEmpty() is true the map stays empty but is still passed on.
        final HashMap proxyDetails = new HashMap();
        if (!proxyForm.isEmpty()) {
            proxyDetails.put("HOST", proxyForm.getProxyHost());
            proxyDetails.put("PORT", proxyForm.getProxyPort());
            proxyDetails.put("USERNAME", proxyForm.getProxyUserName());
            proxyDetails.put("PASSWORD", proxyForm.getProxyPassword());
        }
        ConfigurationInterface.getInstance().updateProxyInUploadTool(proxyDetails);
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            // The bridge is loaded by class name and only on ServiceDesk builds.
            final AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            aeSdpBridge.initApnsClient(proxyDetails);
        }
        sdRequest.setAttribute("proxyDetails", proxyForm);
        EventNotificationUtil.getInstance().setProxyMsg();
        ProxySettingsUtil.messageUtil.appendMessageForm(sdRequest, ProxySettingsUtil.messageUtil.constructMSGForm("success", messageKey));
    }
    
    /**
     * Removes the proxy row, then passes null to the upload tool and, on ServiceDesk builds, to
     * the APNS client. It audits by comparing the table read before and after the delete. Unlike a
     * save, it does no validation.
     */
    public void deleteProxyDetails(final SDRequestWrapper sdRequest) throws Exception {
        final DataObject oldProxyDo = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria)null);
        final Criteria deleteCriteria = new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), null, 1);
        ResourcesUtil.getInstance().delete(deleteCriteria);
        ConfigurationInterface.getInstance().updateProxyInUploadTool(null);
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            final AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            aeSdpBridge.initApnsClient(null);
        }
        final DataObject newProxyDo = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria)null);
        final HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "proxy_setting", Long.valueOf(1L), null);
        try {
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newProxyDo, oldProxyDo, paramMap);
        }
        finally {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }
        EventNotificationUtil.getInstance().setProxyMsg();
        ProxySettingsUtil.messageUtil.appendMessageForm(sdRequest, ProxySettingsUtil.messageUtil.constructMSGForm("success", "admin.proxy.delete.success"));
    }
    
    /**
     * Writes trimmed host, port and user name, so none of them may be null. The password is
     * re-encoded with convertToNewBase only when isProxyPwdChanged is true.
     */
    private void populateProxyValuesInRow(final Row proxyRow, final ProxySettingsForm proxyForm, final Boolean isProxyPwdChanged) throws Exception {
        proxyRow.set("HOST", proxyForm.getProxyHost().trim());
        proxyRow.set("PORT", proxyForm.getProxyPort().trim());
        proxyRow.set("USERNAME", proxyForm.getProxyUserName().trim());
        if (isProxyPwdChanged) {
            proxyRow.set("PASSWORD", Encoder.convertToNewBase(proxyForm.getProxyPassword()));
        }
    }
    
    /**
     * True once a stored row has been loaded into the cached form, since only that path sets
     * proxyId.
     */
    public boolean isProxyConfigured() throws Exception {
        final ProxySettingsForm proxySettingsForm = this.getProxyDetails();
        return proxySettingsForm.getProxyId() != null;
    }
    
    /**
     * Builds the label key from field, so "host" gives sdp.admin.proxy.host, resolves it for the
     * logged-in user, and inserts it into the mandatory-field error. Any failure is logged and
     * swallowed, and the caller still returns without saving.
     */
    private void constructProxyErrorMsg(final SDRequestWrapper sdRequest, final String field) {
        try {
            final List paramsList = new ArrayList();
            final Long userID = ServiceDeskUtil.getInstance().getLoginId();
            final SDResourceBundle bnd = new SDResourceBundle(userID);
            paramsList.add(bnd.getString("sdp.admin.proxy." + field));
            ProxySettingsUtil.messageUtil.appendMessageForm(sdRequest, ProxySettingsUtil.messageUtil.constructMSGForm("error", "sdp.admin.proxysettings.validation.mandatory", paramsList));
            ProxySettingsUtil.logger.log(Level.INFO, "Proxy Server's {0} cannot be empty. Hence Proxy Settings cannot be added/updated", field);
        }
        catch (Exception e) {
            ProxySettingsUtil.logger.log(Level.SEVERE, "Error while constructing error message for Proxy Configurations");
            e.printStackTrace();
        }
    }
}

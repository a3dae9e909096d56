/*
 * Issues, looks up, validates and revokes per-device mobile session keys stored in the
 * MobileAuthKey table. addOrUpdateMobileAppKey reuses the row for a login and device pair when one
 * exists, or inserts a new one. It then reads the row back through getMobileAuthKeyDo, which joins
 * AaaLogin. getAndValidateMobileAuthKeyDo is the per-request check: it loads the row, enforces the
 * inactivity timeout when that is configured, refreshes LAST_ACCESSED_TIME and re-reads the row.
 * removeMobileAuthKey and removeActiveSessions delete rows by key, or by the login behind an
 * account.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MobileAuthKeyUtil {

    private static Logger logger = Logger.getLogger(MobileAuthKeyUtil.class.getName());

    public static String generateMobileAuthKey() {
        // A random UUID in upper case, a 36-character string that includes four hyphens.
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * A new key is generated on every call, even when a row already exists, so any key previously
     * handed to that device stops matching. Read or write failures are logged and rethrown as a
     * generic Exception that drops the cause.
     */
    public static DataObject addOrUpdateMobileAppKey(Long loginId, String deviceId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        Column col = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(col);
        Criteria loginIdCri = new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        Criteria deviceIdcri = new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), deviceId, QueryConstants.EQUAL);
        // Both criteria must match, so a login with several devices has one row per DEVICE_UID.
        selectQuery.setCriteria(loginIdCri.and(deviceIdcri));
        String mobileAuthKey = null;
        DataObject dataObject = null;
        Row row = null;
        try {
            dataObject = ResourcesUtil.getInstance().get(selectQuery);
            // getRow returns null when nothing matched; row then stays null and the branch below
            // builds a new one.
            row = dataObject.getRow("MobileAuthKey");
            if (row != null) {
                mobileAuthKey = row.getString("MOBILE_AUTH_KEY");
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting mobileauthkey from DB", ex);
            throw new Exception("Internal Error Occurred");
        }
        // With no key read, a fresh WritableDataObject replaces the fetched one; being empty, it
        // routes the write below to add instead of update.
        if (mobileAuthKey == null) {
            dataObject = new WritableDataObject();
            row = new Row("MobileAuthKey");
            row.set("LOGIN_ID", loginId);
            row.set("DEVICE_UID", deviceId);
        }
        // This runs on both paths, so an existing row has its key replaced, not kept.
        mobileAuthKey = generateMobileAuthKey();
        row.set("MOBILE_AUTH_KEY", mobileAuthKey);
        row.set("LAST_ACCESSED_TIME", System.currentTimeMillis());
        try {
            // Emptiness separates the new-row path, which uses the fresh object, from the
            // existing-row path, whose fetched object holds the row.
            if (dataObject.isEmpty()) {
                dataObject.addRow(row);
                ResourcesUtil.getInstance().add(dataObject);
            }
            else {
                dataObject.updateRow(row);
                ResourcesUtil.getInstance().update(dataObject);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while adding/updating mobileauthkey in DB", ex);
            throw new Exception("Internal Error Occurred");
        }
        // The read-back goes through the AaaLogin inner join, so a login without an AaaLogin row
        // yields an empty result even after a successful write.
        return getMobileAuthKeyDo(mobileAuthKey);
    }

    /**
     * Returns the LOGIN_ID of the row holding the key. It returns null both when no row matches
     * and when the query fails, so callers cannot tell the two apart. It neither checks the
     * timeout nor touches LAST_ACCESSED_TIME.
     */
    public Long getLoginId(String mobileAuthKey) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        Criteria cri = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        Column col = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(col);
        selectQuery.setCriteria(cri);
        try {
            DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
            Row row = dataObject.getRow("MobileAuthKey");
            if (row == null) {
                return null;
            }
            return row.getLong("LOGIN_ID");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting mobileauthkey for loginid from DB", ex);
            return null;
        }
    }

    public static DataObject getMobileAuthKeyDo(String mobileAuthKey) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        Column col = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(col);
        // The inner join drops key rows whose LOGIN_ID has no AaaLogin row, so such keys look
        // absent to callers.
        Join join1 = new Join("MobileAuthKey", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join1);
        Criteria cri = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        selectQuery.setCriteria(cri);
        // The result may be empty, so callers test isEmpty as well as null.
        return ResourcesUtil.getInstance().get(selectQuery);
    }

    /**
     * Update LAST_ACCESSED_TIME column in MobileAuthKey table with current time
     */
    private static void updateLastAccessedTime(String mobileAuthKey) {
        // Failures are logged and swallowed, so a failed refresh does not fail the request, but
        // the stored time stays at its older value.
        UpdateQuery updateQuery = new UpdateQueryImpl("MobileAuthKey");
        Criteria cri = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        updateQuery.setCriteria(cri);
        updateQuery.setUpdateColumn("LAST_ACCESSED_TIME", System.currentTimeMillis());
        try {
            ResourcesUtil.getInstance().update(updateQuery);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while updating last accessed time in DB", ex);
        }
    }

    /**
     * Validate session by checking if LAST_ACCESSED_TIME has exceeded the predefined time limit
     */
    public static DataObject getAndValidateMobileAuthKeyDo(String mobileAuthKey) throws Exception {
        DataObject dataObject = getMobileAuthKeyDo(mobileAuthKey);
        // An unknown key and a key whose login is gone both surface as this same exception.
        if (dataObject == null || dataObject.isEmpty()) {
            throw new Exception("MobileAuthKey not found in database");
        }
        boolean mobileAppSessionTimeOutEnabled = MobileAppConfigUtil.isMobileAppSessionTimeoutEnabled();
        if (mobileAppSessionTimeOutEnabled) {
            long timeout = MobileAppConfigUtil.mobileAppSessionTimeoutInMins();
            Long lastAccessedTime = dataObject.getRow("MobileAuthKey").getLong("LAST_ACCESSED_TIME");
            // Strictly greater than: with a 30-minute timeout the limit is 1,800,000 ms, so an
            // idle time of 1,800,001 ms expires the key while exactly 1,800,000 ms passes.
            if (System.currentTimeMillis() - lastAccessedTime > TimeUnit.MINUTES.toMillis(timeout)) {
                // A null deviceId deletes by key alone, so a later call with this key fails with
                // "not found" rather than "expired".
                removeMobileAuthKey(mobileAuthKey, null);
                logger.log(Level.INFO, "Mobile App Session Expired due to inactivity");
                throw new Exception("Mobile App Session Expired due to inactivity");
            }
        }
        else {
            logger.log(Level.INFO, "MOBILE_APP_SESSION_TIMEOUT is set to not enabled and hence session timeout is not considered.");
        }
        // The refresh happens only after the check passes, so each accepted call restarts the
        // inactivity window; the re-read then returns the updated time.
        updateLastAccessedTime(mobileAuthKey);
        return getMobileAuthKeyDo(mobileAuthKey);
    }

    /**
     * With a deviceId the key must also belong to that device; with null only the key is matched.
     * Returns false without deleting when nothing matches, and true after a delete.
     */
    public static boolean removeMobileAuthKey(String mobileAuthKey, String deviceId) throws Exception {
        Criteria criteria1 = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), deviceId, QueryConstants.EQUAL);
        Criteria criteria = null;
        if (deviceId != null) {
            criteria = criteria1.and(criteria2);
        }
        else {
            criteria = criteria1;
        }
        // The lookup comes first so that an unknown key returns false instead of issuing a delete.
        DataObject dataObject = ResourcesUtil.getInstance().get("MobileAuthKey", criteria);
        if (dataObject.getRow("MobileAuthKey") == null) {
            return false;
        }
        try {
            // The same criteria drive the delete, so every matching row is removed.
            ResourcesUtil.getInstance().delete(criteria);
            // userId comes from ServiceDeskUtil's current context, not from the deleted row.
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            // The technician availability status is cleared only outside the asset build, for a
            // technician in some helpdesk, and only when AuthenticationUtil reports the user as no
            // longer logged in.
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && userId != null && MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId) && 
                    !AuthenticationUtil.isUserLoggedin(userId)){
                // The bridge is loaded by class name on each call; a load or instantiation failure
                // reaches the catch below and is rethrown after the key has already been deleted.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.deleteTechAvailabilityStatus(userId);
            }
            return true;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while removing mobileauthkey from DB", ex);
            throw ex;
        }

    }
    
        /**
         * Deletes every mobile key of the login behind an account, across all devices. Errors,
         * including a missing account, are logged and never thrown.
         */
        public static void removeActiveSessions(long accountId){
            DataObject dObject;
                try {
				dObject = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount" , "ACCOUNT_ID"), accountId,
				                                                                      QueryConstants.EQUAL));
                // containsTable is false when no account row has that id; returning here avoids
                // reading a null row below.
                if(!dObject.containsTable("AaaAccount")){
                	logger.log(Level.SEVERE, "Account DO empty for accountId {0}",accountId);
                	return;
                }
		Long loginId = dObject.getRow("AaaAccount").getLong("LOGIN_ID");
                Criteria criteria =  new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                // Matches on LOGIN_ID alone, so keys for every DEVICE_UID are removed.
                ResourcesUtil.getInstance().delete(criteria);
		}
                catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while removing activesessions of an account", ex);
                }  
        }
}

/*
 * Turns a dynamic-notification record into a JSON payload and queues it as a one-time job of the
 * common-actions notification executor, carrying the payload in the job's object store under
 * USER_DATA. The payload holds the notification's id, module, type and time, a localized
 * description with the display id filled in, and the recipient's id with whether that account has
 * an active session. executeCommonNotificationJob hands such a payload to MobilePushNotification,
 * and pushChatNotification queues a chat object on the same executor. All description lookups
 * share one resource bundle and one bounded cache of message keys per notification type.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationActionInvoker {

    private static Logger logger = Logger.getLogger(NotificationActionInvoker.class.getName());
    /**
     * Created when the class loads, and the constructor is private, so getInstance always returns
     * this one object.
     */
    private static NotificationActionInvoker actionInvoker = new NotificationActionInvoker();

    /**
     * Null until the first getNotificationKeyFromCache call, then an access-ordered map from
     * notification type to its MESSAGE_KEY value, kept at 100 entries or fewer.
     */
    private Map keysCache = null;

    private SDResourceBundle bnd = null;

   
    public static NotificationActionInvoker getInstance() {
        return actionInvoker;
    }

    private NotificationActionInvoker() {

        try {
            // The locale is fixed here, so every description uses the JVM default locale whoever
            // the recipient is; if this throws, bnd stays null.
            bnd = new SDResourceBundle(Locale.getDefault());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Nothing is queued when the DataObject lacks either notification table, because
     * getNotificationJSON then returns an empty object without notificationid.
     */
    public void pushNotification(DataObject notificationDO) throws Exception {
    	
    	// Asset builds return before any database read or job is created.
    	if(ServiceDeskUtil.getInstance().isAssetBuild()){
            return;
        }
        JSONObject data = this.getNotificationJSON(notificationDO);
        if(data.has("notificationid")){
            	// The job input carries only identifiers; the full payload travels in the object
            	// store under USER_DATA.
            	JSONObject jobInputJson = new JSONObject();
            	jobInputJson.put("ENTITY_NAME","PUSHNOTIFICATION");
            	// notificationid was stored as a string, and JSONObject.getLong parses it back to
            	// a number.
            	jobInputJson.put("ENTITY_ID",data.getLong("notificationid"));
            	jobInputJson.put("NOTIFY_TYPE",data.getString("notificationtype"));
            	jobInputJson.put("NOTIFY_FROM","NOTIFICATIONACTIONINVOKER");
            	JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
            	jobInputObjectStore.addObject("USER_DATA",data);
            	JobInput jobInput	=	new JobInput(jobInputJson);
            	JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);
        }
    }
    
    /**
     * The payload is the second ExecutorData argument and the other three are null.
     * MobilePushNotification is located and its getInstance called by reflection; any failure,
     * including a missing class, is logged at INFO and not rethrown, so callers never see it
     * despite the throws clause.
     */
    public void executeCommonNotificationJob(JSONObject data) throws Exception{
    	
    	ExecutorData executorData = new ExecutorData(null,data,null,null);
    	try {
    		DefaultActionInterface action = (DefaultActionInterface)Class.forName("com.calvodex.servicedesk.notification.plugin.MobilePushNotification").getMethod("getInstance").invoke(null);
    		action.execute(executorData);
    	} catch (Exception e) {
    		logger.log(Level.INFO, "Exception executing MobilePushNotification {0}",e.toString());
    	}
    	 
    }

    // To get complete info about notification
    private JSONObject getNotificationJSON(DataObject notificationDO) throws Exception {

        // Both tables must be present; otherwise the empty object is returned and pushNotification
        // queues nothing.
        JSONObject returnValue = new JSONObject();

        if (notificationDO.containsTable("DynamicNotifications") && notificationDO.containsTable("UserNotifications")) {
            // Notification Related Info
            Row notifyRow = notificationDO.getRow("DynamicNotifications");

            // String.valueOf turns a null column into the text "null" rather than omitting the
            // key.
            returnValue.put("notificationid", String.valueOf(notifyRow.get("DYNAMICNOTIFICATIONID")));
            returnValue.put("module", String.valueOf(notifyRow.get("MODULE")));
            returnValue.put("moduleid", String.valueOf(notifyRow.get("MODULEID")));
            returnValue.put("notificationtype", String.valueOf(notifyRow.get("NOTIFY_TYPE")));
            returnValue.put("notificationtime", String.valueOf(notifyRow.get("NOTIFY_TIME")));
            // CUSTOMID is preferred as the number shown in the description; for example, a null
            // CUSTOMID with MODULEID 42 passes "42" to getDescription.
            Object customId = notifyRow.get("CUSTOMID");
            
            if(customId == null) {
            	customId = notifyRow.get("MODULEID");
            }
            returnValue.put("description", getDescription(String.valueOf(notifyRow.get("NOTIFY_TYPE")), String.valueOf(customId), String.valueOf(notifyRow.get("NOTIFY_TYPE"))));
            returnValue.put("messagekey", getNotificationKeyFromCache(String.valueOf(notifyRow.get("NOTIFY_TYPE"))));

            // User Related Info
            Row userRow = notificationDO.getRow("UserNotifications");
            // userdetails describes only the user on the row getRow returns.
            returnValue.put("userdetails", this.getUserDataObject((Long) userRow.get("USERID")));
        }
        return returnValue;
    }

    /**
     * Chooses a module name from the prefix of notifyType, converts moduleId to that module's
     * display id, then fills that id into the localized text of the type's message key. For
     * "user-merge" the display id is replaced by the initiating user's name when it can be found.
     */
    private String getDescription(String notificationType, String moduleId, String notifyType) throws Exception{

        // Prefixes are case-sensitive and checked in order, and any unmatched type falls back to
        // Request; for example "PRApproved" gives PurchaseRequest, "taskAssigned" gives Task and
        // "requestAssigned" stays Request.
        String module = "Request";

        if(notifyType.startsWith("PR")) {
            module = "PurchaseRequest";
        }
        else if(notifyType.startsWith("PO")) {
            module = "PurchaseOrder";
        }
        else if(notifyType.startsWith("task")) {
        	module = "Task";
        }
        else if(notifyType.startsWith("broadcast")) {
            module = "Broadcast";
        }
        else if(notifyType.startsWith("Loan")) {
            module = "Loan";
        }
        else if(notifyType.startsWith("Booking")) {
            module = "Booking";
        }
        else if(notifyType.startsWith("change")) {
            module = "Change";
        }


        // Long.valueOf throws NumberFormatException for a non-numeric id, such as "null" when both
        // CUSTOMID and MODULEID are null, and that exception leaves getDescription.
        String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module,Long.valueOf(moduleId));
        String messageKey = this.getNotificationKeyFromCache(notificationType);

        try{
            if ("user-merge".equals(notificationType) ) {
                // For a user merge, the id is matched against ERRORLOGID and the row's MESSAGEID
                // is read as the initiator's user id.
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserOpNotification"));
                sq.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
                Criteria cr = new Criteria( Column.getColumn("UserOpNotification", "ERRORLOGID"), moduleId, 0 );
                sq.setCriteria(cr);
                DataObject userOpObj = DataAccessUtil.getInstance().get(sq);
                if(userOpObj.containsTable("UserOpNotification")) {
                    Row r = userOpObj.getFirstRow("UserOpNotification");
                    Long initiator = null;
                    if(r != null) {
                        initiator = (Long) r.get("MESSAGEID");
                    }
                    if(initiator != null) {
                        // The initiator's user name replaces the display id as the value put into
                        // the message.
                        modifiedModuleID = ServiceDeskUtil.getInstance().getUserName(initiator);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Unable to check if description belongs to usermerge module. Returning default construction mechanism.");
        }
        logger.log(Level.FINE, "modified messagekey::{0}", bnd.getString(messageKey, new String[]{modifiedModuleID}));

        // The single-element array fills the message's first placeholder; a key without its own
        // text yields the key itself.
        return bnd.getString(messageKey, new String[]{modifiedModuleID});
    }

    private String getNotificationKeyFromCache(String notificationType) throws Exception{

        if (keysCache == null) {
            // accessOrder true makes gets count as use, so once a put brings the size to 101,
            // removeEldestEntry drops the least recently used type.
            keysCache = new LinkedHashMap(101, 0.75F, true) {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean removeEldestEntry(Map.Entry eldest) {
                    return (size() > 100);
                }
            };
            // The wrapper serializes each get and put, but the lookup-then-store below is not
            // atomic, so two threads may both query the database and store the same value.
            keysCache = Collections.synchronizedMap(keysCache);
        }

        String messageKey = (String) keysCache.get(notificationType);
        // A type with no MESSAGE_KEY row stores null, which reads back like a miss, so such types
        // reach the database on every call.
        if (messageKey == null) {
        	messageKey = (String) DBUtilities.getInstance().getResultObject("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notificationType, 0), "MESSAGE_KEY");
            keysCache.put(notificationType, messageKey);
        }

        // MESSAGE_KEY may list several comma-separated keys, and only the first is used. For
        // example, "a.b,c.d" gives "a.b". A type without a key is its own key, whose text, as
        // for any key without one, is the key itself.
        return ((messageKey == null ? notificationType : messageKey).split(","))[0];
    }

    /**
     * Returns userid plus isuserloggedin, which is true only when the query for the highest
     * SESSION_ID among the account's ACTIVE sessions returns a row.
     */
    private JSONObject getUserDataObject(Long userId) throws Exception {

        JSONObject returnValue = new JSONObject();
        returnValue.put("userid", userId);


        DataObject sessionDO = null;

        try {
            // A user without an account id skips the query and is reported as not logged in.
            Long accountId = MDHUsers.getInstance().getAccountId(userId);
            if (accountId != null) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
                // The MAX aggregate is given the table alias, column alias and column name
                // SESSION_ID, so the result row reads like a plain AaaAccSession row.
                Column maxColumn = Column.getColumn("AaaAccSession", "SESSION_ID").maximum();
                maxColumn.setTableAlias("AaaAccSession");
                maxColumn.setColumnAlias("SESSION_ID");
                maxColumn.setColumnName("SESSION_ID");
                query.addSelectColumn(maxColumn);
                Criteria criteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0));
                query.setCriteria(criteria);

                sessionDO = DataAccessUtil.getInstance().get(query);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(sessionDO!=null && sessionDO.containsTable("AaaAccSession")){
            Row sessionRow = sessionDO.getRow("AaaAccSession");
            returnValue.put("isuserloggedin",(sessionRow!=null) ? true : false);
        }
        else{
            returnValue.put("isuserloggedin",false);
        }

        return returnValue;

    }
    
    
    // To get complete info about notification
    public JSONObject getNotificationJSON(Long notificationID) throws Exception {

        JSONObject returnValue = new JSONObject();

        // Getting Notification Info
        Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), notificationID, 0);
        DataObject notificationDO = ResourcesUtil.getInstance().get("DynamicNotifications", crit);

        if(!notificationDO.isEmpty()){
            // Notification Related Info
            Row notifyRow = notificationDO.getRow("DynamicNotifications");

            returnValue.put("notificationid", String.valueOf(notifyRow.get("DYNAMICNOTIFICATIONID")));
            returnValue.put("module", String.valueOf(notifyRow.get("MODULE")));
            returnValue.put("moduleid", String.valueOf(notifyRow.get("MODULEID")));
            returnValue.put("notificationtype", String.valueOf(notifyRow.get("NOTIFY_TYPE")));
            returnValue.put("notificationtime", String.valueOf(notifyRow.get("NOTIFY_TIME")));
            Object customId = notifyRow.get("CUSTOMID");
            if(customId == null){
            	customId = notifyRow.get("MODULEID");
            }
            // Description
            returnValue.put("description", this.getDescription(String.valueOf(notifyRow.get("NOTIFY_TYPE")), String.valueOf(customId), String.valueOf(notifyRow.get("NOTIFY_TYPE"))));
            returnValue.put("messagekey", this.getNotificationKeyFromCache(String.valueOf(notifyRow.get("NOTIFY_TYPE"))));

            // Getting User Notification Info
            Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationID, 0);
            DataObject userDO = ResourcesUtil.getInstance().get("UserNotifications", userCrit);

            // getRow returns null when no user row matched, which the check below handles.
            Row userRow =userDO.getRow("UserNotifications");

            // User Related Info
            if(userRow!=null){
                returnValue.put("userdetails", this.getUserDataObject((Long)userRow.get("USERID")));
            }
        }

        return returnValue;
    }

    /**
     * Queues the chat object under USER_DATA on the same executor as pushNotification, with an
     * empty job input and no entity or notify fields; asset builds queue nothing.
     */
    public void pushChatNotification(JSONObject chatObj) throws Exception {
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            return;
        }
        JSONObject jobInputJson = new JSONObject();
        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
        jobInputObjectStore.addObject("USER_DATA",chatObj);
        JobInput jobInput	=	new JobInput(jobInputJson);
        JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);

    }
}

/*
 * Records system-log entries in the ErrorLog table, links uploaded files to them as attachments,
 * and removes those attachments and certain dynamic notifications. Every write path funnels into
 * populateSystemLogRetDO, which maps the numeric type and action codes to text, trims long text
 * and stores one row. The thread-local flag isCommonNotification decides whether that row goes to
 * the common helpdesk data or the regular data store, and the populateCommon methods set the flag
 * around their call and clear it afterwards. To log with files, callers first get an ERRORLOGID
 * from populateSystemLogRetID and then pass it to addErrorLogEntry.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorLogUtil {

    private static Logger logger = Logger.getLogger(ErrorLogUtil.class.getName());
    /**
     * Created lazily by getInstance; the class declares no constructor, so Java also gives it a
     * public default one.
     */
    private static ErrorLogUtil erUtil = null;

    /**
     * Values for the type argument: populateSystemLogRetDO stores them as the TYPE strings Error,
     * Info and Warning, and any other number is stored as Info.
     */
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;

    /**
     * Values for the action argument: UNKNOWNACTION and any number not listed here are stored as
     * an empty ACTION string.
     */
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int UNKNOWNACTION = 4;
    public static final int VISIBLE = 5;
    public static final int HIDE = 6;

    public static final String ENDLINESTR = ";\n";
    public static final String NEWLINESTR = "\n";

    /**
     * Synchronized so that threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized ErrorLogUtil getInstance() {
        if (erUtil == null) {
            erUtil = new ErrorLogUtil();
        }
        return erUtil;
    }

    /**
     * Adds HASATTACHMENT true to the caller's criteria, joins ErrorLog to ErrorLogAttachments on
     * ERRORLOGID, and deletes each linked attachment through the attachment delete API as the
     * current user. If no row matches, the result has no ErrorLogAttachments table and nothing is
     * deleted.
     */
    public void deleteErrorLogAttachments(Criteria errorCriteria) throws Exception{
    	Criteria errorWithAttachments = errorCriteria.and(new Criteria(Column.getColumn("ErrorLog","HASATTACHMENT"),true,0));
    	
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
    	sql.setCriteria(errorWithAttachments);
    	sql.addSelectColumn(Column.getColumn("ErrorLog","ERRORLOGID"));
    	sql.addSelectColumn(Column.getColumn("ErrorLogAttachments","*"));
    	Join j = new Join("ErrorLog","ErrorLogAttachments",new String[]{"ERRORLOGID"},new String[]{"ERRORLOGID"},2);
    	sql.addJoin(j);
    	DataObject errorlogAttachmentsDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
    	if (errorlogAttachmentsDO.containsTable("ErrorLogAttachments")) {
			Iterator iter1 = errorlogAttachmentsDO.get("ErrorLogAttachments","ATTACHMENTID");
			while(iter1.hasNext()){
				Long attachmentid = (Long)iter1.next();
				logger.log(Level.FINE, "ATTACHMENT ID to be deleted is "+attachmentid);
				// Each deletion is its own API call, so an exception part way through stops the
				// loop and the remaining attachments stay in place.
				SDPAPIUtil.invokeDeleteAPI("attachment", attachmentid, null, ServiceDeskUtil.getInstance().getUserId(),false,false,false, null);
			}
		}
    }
    
    /**
     * Expects attDetails to hold, under the key attDetails, a map from uploaded file name to size
     * string. Each file is read from a per-user temporary folder and attached to the systemlog
     * record errorid, and the new attachment ids are returned in the map's iteration order. An
     * empty map yields an empty list.
     */
    public ArrayList addAndRetAttachmentId(Long errorid, HashMap attDetails) throws Exception{
    	ArrayList attachid = new ArrayList();
    	HashMap fileNnSize = (HashMap)attDetails.get("attDetails");
    	Iterator iter;
    	Set keys = fileNnSize.keySet();
		iter = keys.iterator();
		while(iter.hasNext()){
			String attachments = (String)iter.next();
			String attachmentSize = (String)fileNnSize.get(attachments);
			logger.log(Level.FINE,"Attachment File Name : {0}, File Size : {1}",new Object[]{attachments,attachmentSize});

			String moduleName = "SystemLog";
			Long loginUserId = ServiceDeskUtil.getInstance().getUserId();
			if(loginUserId == null){
				// With no logged-in user the owner falls back to user id 1, the same default
				// populateSystemLogRetDO uses for log rows.
				loginUserId = 1L;
			}
			// Removing traversal characters before the name is joined keeps the resolved path
			// inside the per-user folder.
			attachments = SecurityUtil.getInstance().removeDirectoryTraversalChars(attachments);
			// Example: user 7 and file a.txt resolve to the server home dir followed by
			// bin/Attachments/SystemLog/7/a.txt.
			String tempDirFile = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + moduleName + File.separator + loginUserId + File.separator +  attachments;
			Entity sysLog = Entity.getByName("systemlog");
			File file = new File(tempDirFile);
			EntityOrRelationshipResponse eResp = AttachmentAPIUtil.getInstance().handleAttachments(file, null, null, sysLog, errorid, sysLog.getFieldByName("attachments"), loginUserId, null);
			// The temporary file is removed and the new id collected only on success; any other
			// status leaves the file in place and adds nothing to the list.
			if(eResp.getFinalStatus().equals(MessageType.SUCCESS)){
				if(file.exists()){
					file.delete();
				}
				attachid.add(Long.valueOf(((EntityBeanObject)eResp.getData()).optLong("id")));
			}
		}
    	return attachid;
    }

    /**
     * Sets HASATTACHMENT to true on the ErrorLog row with this ERRORLOGID, which is the flag
     * deleteErrorLogAttachments filters on.
     */
    public void addErroidAttachmentMapping(Long errorid, ArrayList attachid) throws Exception{
		UpdateQueryImpl uq = new UpdateQueryImpl("ErrorLog");
		uq.setCriteria(new Criteria(Column.getColumn("ErrorLog","ERRORLOGID"),errorid,0));
		uq.setUpdateColumn("HASATTACHMENT",Boolean.TRUE);
		DataAccessUtil.getInstance().update(uq);
    }

    /**
     * Builds one ErrorLog row from the arguments, writes it, and returns the data object that was
     * written. Every failure while building or writing is logged and swallowed; if constructing
     * the data object itself fails, the method returns null.
     */
    private DataObject populateSystemLogRetDO(String module, String submodule, String message, String cause, int type, int action, Long userId) {
        DataObject errDO = null;
        String logtype = "";
        String actiontolog = "";
        switch (type) {
            case INFO:
                logtype = "Info";
                break;
            case ERROR:
                logtype = "Error";
                break;
            case WARNING:
                logtype = "Warning";
                break;
            default:
                logtype = "Info";
        }
        switch (action) {
            case ADD:
                actiontolog = "Add";
                break;
            case UPDATE:
                actiontolog = "Update";
                break;
            case DELETE:
                actiontolog = "Delete";
                break;
            case UNKNOWNACTION:
                actiontolog = "";
                break;
            case VISIBLE:
                actiontolog = "Visible";
                break;
            case HIDE:
                actiontolog = "Hide";
                break;
            default:
                actiontolog = "";
        }
        try {
            errDO = ResourcesUtil.getInstance().constructDataObject();
            Row elRow = new Row("ErrorLog");
            elRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            // Message and cause are cut to their first 3500 characters; a 5000-character message
            // is stored as characters 0 to 3499.
            if (message != null && message.length() > 3500) {
                message = message.substring(0, 3500);
            }
            if (cause != null && cause.length() > 3500) {
                cause = cause.substring(0, 3500);
            }
            // A null owner is stored as user id 1.
            if (userId == null) {
                userId = 1L;
            }
            elRow.set("MESSAGE", message);
            elRow.set("ERRORMODULE", module);
            elRow.set("PROBABLECAUSE", cause);
            elRow.set("OWNERID", userId);
            elRow.set("TYPE", logtype);
            elRow.set("SUBERRORMODULE", submodule);
            elRow.set("ACTION", actiontolog);
            errDO.addRow(elRow);
            // When the thread-local flag isCommonNotification is the string true, the row goes
            // through MDHSettings.addAllHelpdeskData instead of DataAccessUtil; the populateCommon
            // methods set this flag around their call.
            Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
            if(isCommonNotification != null && isCommonNotification.equals("true")){
                    MDHSettings.getInstance().addAllHelpdeskData(errDO);
                    } else {
            	DataAccessUtil.getInstance().add(errDO);
            }
            
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException while trying to log " + logtype + " message in table ErrorLog. Details of error log => ERRORMODULE :: " + module + " SUBERRORMODULE :: " + submodule, dae);
        } catch (RemoteException re) {
            logger.log(Level.SEVERE, "RemoteException while using PersistenceRemote, to log " + logtype + " message in the table, ErrorLog. Details of error log => ERRORMODULE :: " + module + " SUBERRORMODULE :: " + submodule, re);
        } catch (Exception dae) {
            logger.log(Level.SEVERE, "Exception while trying to log " + logtype + " message in table ErrorLog. Details of error log => ERRORMODULE :: " + module + " SUBERRORMODULE :: " + submodule, dae);
        }
        return errDO;
    }

    /**
     * Reads ERRORLOGID from the first ErrorLog row of the object that populateSystemLogRetDO
     * returned. If that object is null or has no such row, the exception is logged and null is
     * returned.
     */
    public Long populateSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action, Long userid) {
        Long errorId = null;
        DataObject errDO = populateSystemLogRetDO(mode, submodule, message, cause, type, action, userid);
        try {
        	errorId  = (Long) errDO.getFirstRow("ErrorLog").get("ERRORLOGID");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while trying to log  message in table ErrorLog. Detais of the error log : " + message, e);
        }
        return errorId;
    }
    /**
     * Same as the seven-argument form but uses the current user; if getUserId throws, the user
     * stays null and the row is owned by user id 1.
     */
    public Long populateSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action) {
        Long userId = null;
        try {
        	userId = ServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
        }
        return populateSystemLogRetID(mode, submodule, message, cause, type, action, userId);
    }

    /**
     * Writes the row and drops the result, for callers that need neither the id nor the data
     * object.
     */
    public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action, Long userId) {
    	populateSystemLogRetDO(module, submodule, message, cause, type, action, userId);
    }

    public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action) {
    	Long userId = null;
    	try {
    		userId = ServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
        }
        populateSystemLog(module, submodule, message, cause, type, action, userId);
    }

    /**
     * Attaches the files first and then sets HASATTACHMENT; the flag is set even when no
     * attachment succeeded. errorid is the ERRORLOGID of an existing row, such as the one
     * populateSystemLogRetID returns.
     */
    public void addErrorLogEntry(Long errorid, HashMap attDetails) throws Exception{
    	addErroidAttachmentMapping(errorid, addAndRetAttachmentId(errorid,attDetails));
    }

    /**
     * Runs populateSystemLogRetID with isCommonNotification set to true, so the row goes to the
     * common helpdesk data. If the flag is already set, it is used and left as it is. Otherwise it
     * is set here and removed in finally, so the thread gets back its earlier state even when the
     * write throws.
     */
    public Long populateCommonSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action, Long userid) {
    	Long errorId = null;
    	Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
        if(isCommonNotification != null && isCommonNotification.equals("true")){
    		errorId = populateSystemLogRetID(mode, submodule, message, cause, type, action, userid);
    	} else {
    		try {
    	    	MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
    	    	errorId = populateSystemLogRetID(mode, submodule, message, cause, type, action, userid);
    		} catch (Exception ex){
    			logger.log(Level.SEVERE,"Exception while populating error log",ex);
    		} finally{
    			MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
    		}
    	}
		return errorId;
    }
    
    public Long populateCommonSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action) {
        Long userId = null;
        try {
        	userId = ServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
        }
        return populateCommonSystemLogRetID(mode, submodule, message, cause, type, action, userId);
    }
    
        /**
         * Follows the same set-and-clear pattern with the flag isCommonAttachment. On the path
         * that sets the flag, an exception is logged and an empty list is returned. When the flag
         * is already set, exceptions from addAndRetAttachmentId reach the caller.
         */
        public ArrayList addAndRetAttachmentIdCommon(Long errorid, HashMap attDetails) throws Exception{
    	ArrayList attachid = new ArrayList();
    	Object isCommonAttachment = MDHThreadLocal.getAdditionalInfo("isCommonAttachment");
    	if(isCommonAttachment != null && isCommonAttachment.equals("true")){
    		attachid = addAndRetAttachmentId(errorid,attDetails);
    	} else {
    		try {
    	    	MDHThreadLocal.setAdditionalInfo("isCommonAttachment", "true");
    	    	attachid = addAndRetAttachmentId(errorid,attDetails);
    		} catch (Exception ex){
    			logger.log(Level.SEVERE,"Exception while populating error log",ex);
    		} finally{
    			MDHThreadLocal.removeAdditionalInfo("isCommonAttachment");
    		}
    	}
    	return attachid;
    }
    
    /**
     * Counterpart of populateCommonSystemLogRetID that drops the result, with the same handling of
     * the flag.
     */
    public void populateCommonSystemLog(String module, String submodule, String message, String cause, int type, int action, Long userId) {
		Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
		if(isCommonNotification != null && isCommonNotification.equals("true")){
		    populateSystemLogRetDO(module, submodule, message, cause, type, action, userId);
		} else {
			try{
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
				populateSystemLogRetDO(module, submodule, message, cause, type, action, userId);
			} catch (Exception ex){
				logger.log(Level.SEVERE,"Exception while populating error log",ex);
			} finally{
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
		}
    }
    
    public void populateCommonSystemLog(String module, String submodule, String message, String cause, int type, int action) {
    	Long userId = null;
    	try {
    		userId = ServiceDeskUtil.getInstance().getUserId();
      } catch (Exception e) {
          logger.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
      }
		populateCommonSystemLog(module, submodule, message, cause, type, action, userId);
    }
    
    public void deleteDynamicNotificationDuringErrorlogDelete() throws Exception{
    	deleteDynamicNotificationDuringErrorlogDelete(null);
    }
    /**
     * Deletes DynamicNotifications rows whose NOTIFY_TYPE is user-merge, also filtered on MODULEID
     * against list when list is non-null. With null, the filter is the notify type alone.
     */
    public void deleteDynamicNotificationDuringErrorlogDelete(String[] list) throws Exception{
	try {
            Criteria c = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "user-merge", 0);
	  if(list != null) {
                    c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), list, 8));
                  }
            ResourcesUtil.getInstance().delete(c);
		} catch (Exception e) {
			throw e;
		}
    }

}

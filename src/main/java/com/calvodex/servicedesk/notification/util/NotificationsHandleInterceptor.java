/*
 * Listens for database change messages and reacts to each one in two ways before passing it on for
 * notification handling. The constructor looks up the Persistence bean once. start() then
 * subscribes this object to "PersistenceTopic", so onMessage runs for each change. On MSP or SCP
 * setups every message is recorded for CSRF detection. On an MSP license, a work order whose state
 * moves away from Closed has its sign-off rows deleted. Each change that carries operations then
 * goes to NotificationOperationHandler together with the cached Persistence handle.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

public class NotificationsHandleInterceptor implements NotificationsHandleInterceptorMBean,
        MessageListener {
    private Logger logger = Logger.getLogger(NotificationsHandleInterceptor.class.getName());
    /**
     * Set once by init() and passed to every NotificationOperationHandler call; it stays null if
     * the lookup failed, because the constructor swallows the exception.
     */
    private Persistence proxy = null;
    /**
     * Looked up lazily on the first MSP WorkOrderStates message and reused afterwards; it is never
     * refreshed.
     */
    private Long closedStatusId = null; //NO I18N

    public NotificationsHandleInterceptor() {
        logger.log(Level.FINE, "Inside NotificationsHandleInterceptor"); //NO I18N
        // Failures are only printed, so the listener is still created even when the Persistence
        // lookup fails.
        try {
            this.init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception {
        try {
            logger.log(Level.FINE, "Inside init method is calling1", //NO I18N
                    new Object[]{proxy});
            // The null guard makes repeated init() calls skip a second lookup.
            if (this.proxy == null) {
                logger.log(Level.FINE, "Inside init method is calling1 "); //NO I18N

                this.proxy = (Persistence) BeanUtil.lookup("Persistence");
            }
        } catch (CommunicationException ex) {
            logger.log(Level.SEVERE, "init exception is calling", //NO I18N
                    new Object[]{ex});

        }
    }

    public void start() {
        logger.log(Level.FINE, "Inside Notification Service "); //NO I18N
        try {
            // start() must run before any messages arrive; construction alone does not subscribe.
            this.registerListener();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void stop() {
        logger.log(Level.FINE, "Inside stopService"); //NO I18N

    }

    public void destroy() {

    }

    public void create(DataObject serviceDO) {
        logger.log(Level.FINE, "Inside createService"); //NO I18N
    }

    private void registerListener() throws NamingException {
        try {
            // Registers this instance as the MessageListener, so onMessage receives each
            // PersistenceTopic message.
            Messenger.subscribe("PersistenceTopic", this, true, null);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void onMessage(Object message) {
        try {
            // A message that is not an OperationInfo throws ClassCastException, which the catch
            // below rethrows as a RuntimeException.
            OperationInfo notificationOInfo = (OperationInfo) message;
            DataObject dObj = notificationOInfo.getDataObject();
            // This runs before the null and empty checks, so a change with no DataObject is still
            // recorded.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                CSRFDetectionUtil.getInstance().recordDBModification(notificationOInfo.getTableNames(), notificationOInfo.getOperation(), false);
            }
            if (dObj != null && !dObj.getOperations().isEmpty()) {
                List involvedTables = dObj.getTableNames();
                if (involvedTables.size() > 0) {
                	// Reopening a closed request removes its sign-off entries
                	if (ServiceDeskUtil.isMSPLicense() && involvedTables.contains("WorkOrderStates")) {
                		if (this.closedStatusId == null) {
                			// Resolves the STATUSID of the StatusDefinition row whose INTERNALNAME
                			// is "Closed".
                			this.closedStatusId = (Long) DBUtilities.getInstance().getResultObject("StatusDefinition", //No I18N
                	                new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL), "STATUSID"); //NO I18N
                		}
                		ArrayList<Long> deleteSignoffWoIDs = new ArrayList<>();
                		Iterator wosIter = dObj.getRows("WorkOrderStates");
                		Row wosRow = null;
                		while (wosIter.hasNext()) {
                			wosRow = (Row) wosIter.next();
                			// Only a reopen matches: the original value is Closed and the new
                			// value is not. For example, with Closed id 1, a row going from 1 to 2
                			// is collected, while a row going from 2 to 1, or staying at 1, is
                			// skipped.
                			if (this.closedStatusId.equals((Long) wosRow.getOriginalValue("STATUSID")) && !this.closedStatusId.equals((Long) wosRow.get("STATUSID"))) {
                				deleteSignoffWoIDs.add((Long) wosRow.get("WORKORDERID"));
                			}
                		}
                		if (deleteSignoffWoIDs.size() > 0) {
                			// All collected work orders lose their WorkOrderSignoff rows in a
                			// single IN delete; nothing is deleted when the list is empty.
                			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderSignoff", "WORKORDERID"), deleteSignoffWoIDs.toArray(), QueryConstants.IN)); //NO I18N
                		}
                	}
                    // The hand-off happens for every change with operations, whether or not any
                    // sign-off rows were deleted.
                    NotificationOperationHandler.getInstance().addNotificationDO(dObj, this.proxy);
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            // Rethrowing after printing passes the failure up to the messaging caller instead of
            // dropping it.
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }
}

/*
 * Scheduled task that sends expiry notifications for integration keys, but only when
 * IS_EXPIRED_NOTIFICATION_ENABLED is true. For each helpdesk it switches the thread-local helpdesk
 * ID and loads the cached integration key data. It examines definitions with a positive VALIDITY
 * and decrypts each key before passing it on. A key whose whole days left equal BEFORE_NOTIFY_DAYS
 * gets a before_expiry notification, and one with zero days left gets after_expired. The caller's
 * helpdesk ID is restored afterwards, and exceptions are logged rather than propagated.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationKeyExpiredNotificationTask implements Task {

	Logger logger = Logger.getLogger(IntegrationKeyExpiredNotificationTask.class.getName());
	@Override
	public void executeTask(TaskContext tc) throws TaskExecutionException {
		
		try {
			
			// Boolean.valueOf yields false for null or any text other than "true" (ignoring case),
			// so the task does nothing unless the setting is explicitly true.
			if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_EXPIRED_NOTIFICATION_ENABLED","INTEGRATION_KEY"))) {
				
				logger.log(Level.INFO, "Executing IntegrationKeyExpiredNotificationTask in Thread : {0}",Thread.currentThread().getName());
				
				Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
				
				if(helpdesks != null && helpdesks.size()>0) 
				{
					// Saved so the finally block can put back the thread's helpdesk context after
					// the loop has changed it for each helpdesk.
					Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
					
					Long helpdeskID = null;
					
					Long currentTime = System.currentTimeMillis();
					
					// Parsed once for all helpdesks. A missing or non-numeric value throws before
					// any helpdesk is touched and ends in the outer catch.
					int notifyDays = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("BEFORE_NOTIFY_DAYS","INTEGRATION_KEY"));
					
					DataObject dObject = null;
					
					Row rowObj = null;
					
					Long integrationID=null;
					String name = null;
					String key = null;
					Long validity = null;
					Long technicianID = null;
					
					try 
					{
						for(Object obj : helpdesks.keySet()) {
							helpdeskID = (Long) obj;							
							MDHThreadLocal.setHelpdeskId(helpdeskID);	
							dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyCacheDO();
							
							if( dObject.containsTable("IntegrationKeyDefinition") )
							{
								Iterator it = dObject.getRows("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "VALIDITY"), 0, QueryConstants.GREATER_THAN));
								while(it.hasNext())
								{
									rowObj = (Row) it.next();
									integrationID = rowObj.getLong("ID");
									name = rowObj.getString("NAME");
									key = CryptoUtil.decrypt(rowObj.getString("INTEGRATIONKEY"));
									validity = rowObj.getLong("VALIDITY");
									// Whole days left until the key expires
									Long dateDiff = (validity - currentTime)/(1000*60*60*24);
									technicianID = rowObj.getLong("TECHNICIANID");
									
									// Integer division truncates toward zero, so 2.5 days left
									// gives 2, and anything within one day before or after expiry
									// gives 0. If BEFORE_NOTIFY_DAYS is 0, this branch takes that
									// case and sends before_expiry instead.
									if(dateDiff == notifyDays)
									{
										IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("before_expiry",integrationID,technicianID,name,key,validity);
									}
									else if(dateDiff==0) {
										IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("after_expired",integrationID,technicianID,name,key,validity);
									}
								}
							}
							
						}
					}
					
					catch(Exception ex) {
						throw ex;						
					}
					finally{
						MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
					}
				}
	
			}
	
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Error while sending expired notification from IntegrationKeyExpiredNotificationTask..");
			e.printStackTrace();
		}
		
}
	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}

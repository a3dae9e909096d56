/*
 * Scheduled task that purges old admin audit history on a service desk build, but only when the
 * BANNER_ENABLED setting is present. It reads HISTORY_LIMIT as a number of years and deletes
 * AdminAuditHistory rows older than that cutoff, keeping rows owned by the system user. It then
 * sets the BANNER_PREVIEW flag. Any failure is caught and logged, which leaves the flag unchanged.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminAuditHistoryDeletionTask implements Task{
	
	private Logger logger = Logger.getLogger(AdminAuditHistoryDeletionTask.class.getName());

	public AdminAuditHistoryDeletionTask() {
		logger.log(Level.INFO, "Admin AuditHistory Deletion Task Started");
	}
	
	public void executeTask(TaskContext taskcontext) {
		try 
		{
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				String bannerEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("BANNER_ENABLED","ADMIN_HISTORY");
				if (bannerEnabled != null)
				{
					String yearLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("HISTORY_LIMIT","ADMIN_HISTORY");
					Calendar date = Calendar.getInstance();
					// With HISTORY_LIMIT "2", the cutoff is the current moment two years back. A
					// null or non-numeric value throws here, so nothing is deleted.
					date.add(Calendar.YEAR, -Integer.parseInt(yearLimit));
					Long timeStamp = date.getTimeInMillis();
					Criteria timeCriteria = new Criteria(new Column("AdminAuditHistory","OPERATIONTIME"),timeStamp,QueryConstants.LESS_THAN);
					Criteria ownerCriteria = new Criteria(new Column("AdminAuditHistory","OPERATIONOWNERID"),ServiceDeskUtil.getInstance().getSystemUser(),QueryConstants.NOT_EQUAL);
					DataAccessUtil.getInstance().delete(timeCriteria.and(ownerCriteria));
					logger.log(Level.INFO,"Admin AuditHistories older than {0} Years Deletion Task Completed",yearLimit);
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BANNER_PREVIEW","ADMIN_HISTORY","true");
				}
			}
		} catch (Exception e) 
		{
			logger.log(Level.INFO,"Admin AuditHistory Deletion Task Failed {0}",e.getMessage());
		}
	}

	public void stopTask() {
		
	}


}

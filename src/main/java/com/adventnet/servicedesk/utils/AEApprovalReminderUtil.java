/*
 * Approval-reminder helpers shared through one lazily created instance: two methods read enable
 * flags from the approval configuration, one computes a reminder time through a bridge class
 * loaded by name, and scheduleDaily registers a daily schedule for the reminder workflow. The
 * checks and the time lookup log failures at INFO and fall back to false or null, while
 * scheduleDaily passes its exceptions on to the caller.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AEApprovalReminderUtil {
	
	private static AEApprovalReminderUtil apprRem = null;
	private Logger logger = Logger.getLogger(AEApprovalReminderUtil.class.getName());
	public AEApprovalReminderUtil() throws Exception{
		
	}
	
	/**
	 * The instance is created on the first call, and later calls return that same object.
	 */
	public static AEApprovalReminderUtil getInstance() throws Exception
	{
		if(apprRem==null)
		{
			apprRem = new AEApprovalReminderUtil();
		}
		return apprRem;
	}
	
	public boolean isApprovalReminderEnabled()
	{
		boolean isEnabled = false;
		try
		{
			String isEnabledR = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED","APPROVAL_REMINDER");
			// Only the exact lowercase string "true" turns the reminder on; null, any other value
			// or a failed lookup gives false.
			if(isEnabledR!=null && "true".equals(isEnabledR)){
				isEnabled=true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting settings of approvalreminder from approvalconfigurations :{0} ",e.getMessage());
		}
		
		return isEnabled;
	}
	
	public boolean isApprovalClarificationReminderEnabled()
	{
		boolean isEnabled = false;
		try
		{
			String isEnabledR = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED","APPROVAL_CLARIFICATION_REMINDER");
			if(isEnabledR!=null && "true".equals(isEnabledR)){
				isEnabled=true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting settings of approval clarification reminder from approvalconfigurations :{0} ",e.getMessage());
		}
		
		return isEnabled;
	}
	
	public Long getApprovalRemindTime(Long sentTime){
		Long approvalRemindTime = null;
		try{
			// Each call creates a new bridge instance by reflection and passes null as the second
			// argument; if loading or the call fails, the method returns null.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			approvalRemindTime = sdpBridge.getApprovalReminderTime(sentTime, null);
		}
		catch(Exception ex){
			logger.log(Level.INFO,"Exception while getting Approval remind time :{0} ",ex.getMessage());
		}
		return approvalRemindTime;
	}
	
	public DataObject scheduleDaily(String scheduleName, Integer hours, Integer minutes) throws Exception
	{
		// Today's date is formatted once as dd-MM-yyyy, so the day, month and year fields below
		// all come from the same current day.
		String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		Properties prop = new Properties();
		prop.put("workflowName", "ApprovalReminderTemplate");
		prop.put("scheduleType", "Daily");
		prop.put("scheduleName", scheduleName);
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
		prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
		prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
		prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
		// put is used here instead of setProperty because this value is a Boolean, not a String.
		prop.put("isTransactionRequired",false);
		CalendarScheduler scheduler = new CalendarScheduler();
		return scheduler.addSchedule(prop);
	}
}

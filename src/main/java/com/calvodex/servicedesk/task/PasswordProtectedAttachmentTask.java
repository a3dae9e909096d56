/*
 * Scheduled task that converts stored attachment files to or from password-protected zips to match
 * each helpdesk's current attachment authentication. For every helpdesk it sets the thread-local
 * helpdesk ID and selects SDeskAttachment rows whose AUTHENTICATIONID differs from the current
 * one. It passes each of those files to processFileAttachment. Work stops after three hours;
 * otherwise the same query is re-run per helpdesk to see whether anything remains. A fully
 * completed run updates the schedule's admin status and removes unused authentication configs, and
 * every outcome is written to the system log.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordProtectedAttachmentTask implements Task {
	Logger logger = Logger.getLogger(PasswordProtectedAttachmentTask.class.getName());

	@Override
	public void executeTask(TaskContext tc) throws TaskExecutionException {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try
		{
			logger.log(Level.INFO, "Executing PasswordProtectedAttachmentTask in Thread : {0}",Thread.currentThread().getName());
			addSystemLogEntry("STARTED", "Schedule process is started to convert the file attachments as password protected attachments.");
			Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
			
			if(helpdesks != null && helpdesks.size()>0) 
			{
				Long startTime = System.currentTimeMillis();
				int timeTakenInHrs = 0;
				boolean timeOut = false;
				boolean isCompleted = true;
				// Holds each helpdesk's current non-null authentication ID.
				// deleteUnwantedSecurePassword keeps only these configs.
				List<Long> usedAuthIDs = new ArrayList<>();
				
				DataObject attachmentDO = null;
				Criteria cri = null;
				Row rowObj = null;
				Long helpdeskID=null;
				Long authID=null;
				Long attachmentID = null;
				Long authenticationID = null;
				String filePath = null;
				
				try 
				{
					for(Object obj : helpdesks.keySet()) {
						helpdeskID = (Long) obj;
						MDHThreadLocal.setHelpdeskId(helpdeskID);
						authID = AttachmentUtil.getInstance().getAuthenticationIDForHelpDesk();
						// Attachments not yet protected with the current helpdesk's authentication
						cri = new Criteria(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"), authID, QueryConstants.NOT_EQUAL);
						if(authID != null) {
							// Rows with no authentication ID are added only when the helpdesk has
							// one, because processFileAttachment protects such plain files. The ID
							// is also recorded so its config survives cleanup.
							cri = cri.or(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"), null, QueryConstants.EQUAL);
							usedAuthIDs.add(authID);
						}
						// Only this helpdesk's attachments.
						cri = cri.and(Column.getColumn("SDeskAttachment", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
						attachmentDO = ResourcesUtil.getInstance().get("SDeskAttachment", cri);
						
						if( attachmentDO.containsTable("SDeskAttachment") ) {
							Iterator it = attachmentDO.getRows("SDeskAttachment");
							while(it.hasNext())
							{
								rowObj = (Row) it.next();
								if(rowObj.getLong("HELPDESKID") != null) {
									attachmentID = rowObj.getLong("ATTACHMENTID");
									filePath = rowObj.getString("ATTACHMENTPATH");
									filePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
									authenticationID = rowObj.getLong("AUTHENTICATIONID");
									
									processFileAttachment(attachmentID, filePath, authenticationID);
								}
								// The elapsed check runs after each row, so one slow file can run
								// past the limit. Three hours is 10,800,000 ms, which divides to 3
								// and sets timeOut.
								timeTakenInHrs = (int) (System.currentTimeMillis() - startTime) / (1000 * 60 * 60);
								if(timeTakenInHrs >= 3) {
									timeOut = true;
									break;
								}
							}				
							// Stop processing the remaining helpdesks once the time limit is reached
							if(timeOut) {
								break;
							}
						}
						// Re-running the query shows whether rows remain for this helpdesk, for
						// example files that failed to convert. Any leftover row marks the run as
						// only partly completed. A timeout breaks out before this check.
						attachmentDO = ResourcesUtil.getInstance().get("SDeskAttachment", cri);
						if(!attachmentDO.isEmpty()) {
							isCompleted = false;
						}
					}
				}
				catch(Exception e) {
					throw e;	
				}
				finally {
					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
				}
				if(timeOut) {
					logger.log(Level.INFO, "########Password protected attachment schedule process is timeout. will start after sleep time########");
					addSystemLogEntry("TIMEOUT", "Schedule process is stopped due to time-out issue.");
				}
				else
				{
					// Only a run that neither timed out nor left rows behind deletes
					// authentication configs. Partial runs therefore keep older configs that are
					// still needed to unzip files protected with them.
					if(isCompleted) {
						ResourcesUtil.getInstance().getTaskEngine().setScheduledTaskAdminStatus(tc.getScheduleID(), tc.getTaskID(), 4);
						deleteUnwantedSecurePassword(usedAuthIDs);
						logger.log(Level.INFO, "########Password protected attachment schedule process is completed########");
						addSystemLogEntry("COMPLETED", "Schedule process is completed.");		
					}
					else {
						logger.log(Level.INFO, "########Password protected attachment schedule process is partially completed########");
						addSystemLogEntry("PARTIALLY COMPLETED", "Schedule process is partially completed and the schedule will resume again on tomorrow early morning.");
					}
				}
			}
		}
		catch(Exception e) {
			try {
				// A failure while logging the error is swallowed so the original exception is
				// still logged and printed below.
				ServiceDeskUtil.getInstance().populateSystemLog("Password protected attachment schedule", "ERROR", "Schedule process is stopped due to the unknown error.", "", 1, 4);
			}
			catch(Exception e1) {
				
			}
			logger.log(Level.INFO,"###PasswordProtectedAttachmentTask ::: Error occurred while password protected attachment schedule processing ::: Exception ::: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
	
	/**
	 * Brings one attachment file in line with the current storage mode. In protected mode, a row
	 * carrying an older authentication ID has its zip unzipped with that ID, the zip removed and
	 * the file re-protected. A row without an ID has its plain file protected directly. Otherwise
	 * an existing zip is unzipped and AUTHENTICATIONID is cleared. Exceptions are logged here so
	 * one bad file does not stop the loop.
	 */
	private void processFileAttachment(Long attachmentID, String filePath, Long authenticationID) {
		try
		{
			File file = new File(filePath);
			String zipFilePath = AttachmentUtil.getInstance().getPasswordProtectedFileName(filePath);
			if(AttachmentUtil.getInstance().isAttachmentsStoredAsPasswordProtected())
			{
				if(authenticationID != null) {
					if(new File(zipFilePath).exists()) {
						if(AttachmentAPIUtil.getInstance().unzipEncryptedFile(filePath, authenticationID, file.getParent(), file.getName())) {
							// The file is re-protected only after the old zip is gone. A failed
							// unzip or delete leaves the zip and the row as they were for the next
							// run.
							if(AttachmentUtil.getInstance().deleteAttachmentFile(zipFilePath)) {
								AttachmentUtil.getInstance().makePasswordProtectedAttachment(filePath, attachmentID);
							}
						}
					}
					else {
						logger.log(Level.INFO, "###file doesn't exists ::: "+zipFilePath);
					}
				}
				else if(file.exists()) {
					AttachmentUtil.getInstance().makePasswordProtectedAttachment(filePath, attachmentID);
				}
				else {
					logger.log(Level.INFO, "###file doesn't exists ::: "+filePath);
				}
			}
			else {
				if(new File(zipFilePath).exists())
				{	
					boolean isUpdate = false;
					try {
						if(AttachmentAPIUtil.getInstance().unzipEncryptedFile(filePath, authenticationID, file.getParent(), file.getName())) 
						{
							UpdateQueryImpl uQuery = new UpdateQueryImpl("SDeskAttachment");
							uQuery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
							uQuery.setUpdateColumn("AUTHENTICATIONID", null);
							MDHSettings.getInstance().updateAllHelpdeskData(uQuery);
							isUpdate = true;
						} 
					}
					catch(Exception e) {
						throw e;
						
					}
					finally {
						// On success the zip is removed and the unzipped file kept. If unzipping
						// returned false or threw, the file at filePath is deleted instead and the
						// zip remains.
						if(isUpdate) {
							AttachmentUtil.getInstance().deleteAttachmentFile(zipFilePath);
						}
						else {
							AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
						}
					}
				}
				else {
					logger.log(Level.INFO, "###file doesn't exists ::: "+filePath);
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.INFO,"###PasswordProtectedAttachmentTask ::: Unable to make/unzip password protected zip file for ::: " + filePath + " ::: Exception ::: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds the configured ESM directory authentication ID, if set, so it is kept. It then deletes
	 * every AttachmentAuthConfig row whose ID is not in the list.
	 */
	private void deleteUnwantedSecurePassword(List<Long> usedAuthIDs) throws Exception {
		String authIDStr = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("SECURE_ATTACHMENT_AUTHENTICATION_FOR_ESM_DIR");
		if(authIDStr != null) {
			usedAuthIDs.add(Long.valueOf(authIDStr));
		}
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), usedAuthIDs.toArray(), QueryConstants.NOT_IN));
		
	}
	
	/**
	 * A failure here throws into executeTask's outer catch and ends the run.
	 */
	private void addSystemLogEntry(String subModule, String message) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog("Password protected attachment schedule", subModule, message, "", 2, 4);
	}

}

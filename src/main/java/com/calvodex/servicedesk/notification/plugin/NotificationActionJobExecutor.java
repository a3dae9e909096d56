/*
 * Runs the notification job of the job scheduler: the scheduler calls loadJobInputObjectStore to
 * fill USER_DATA, then execute hands that JSON payload to NotificationActionInvoker. A job rebuilt
 * from the database carries only ENTITY_ID, so its payload is fetched again by that id.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;

import org.json.JSONObject;

/**
 * The executor of COMMON_ACTIONS_NOTIFICATION_JOB: runs the notification actions on the payload
 * queued under USER_DATA. A job loaded from the database builds the payload of its notification
 * (ENTITY_ID) again.
 */
public class NotificationActionJobExecutor extends JobExecutorImpl
{
	public NotificationActionJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	@Override
	public void loadJobInputObjectStore() throws Exception
	{
		// A fresh store replaces any store the job held, so a load drops objects queued earlier.
		JobInputObjectStore store = new JobInputObjectStore();
		JSONObject input = jobInfoObject.getJobInput().toJSONObject();
		// Without ENTITY_ID the new store has no USER_DATA, and execute then passes whatever
		// getObject gives for a missing key.
		if (input.has("ENTITY_ID"))
		{
			store.addObject("USER_DATA", NotificationActionInvoker.getInstance().getNotificationJSON(input.getLong("ENTITY_ID")));
		}
		jobInfoObject.setJobInputObjectStore(store);
	}

	@Override
	public void execute() throws Exception
	{
		// This depends on the store set by loadJobInputObjectStore having run first.
		NotificationActionInvoker.getInstance().executeCommonNotificationJob((JSONObject) jobInfoObject.getJobInputObjectStore().getObject("USER_DATA"));
	}
}

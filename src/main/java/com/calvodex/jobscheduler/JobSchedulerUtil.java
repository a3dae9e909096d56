/*
 * Reads the job scheduler's tuning values and does its database work on the JobDetails, JobStatus
 * and JobModule tables. Settings go through getSetting, which falls back to the caller's default
 * on any failure. Jobs move between statuses through updateStatus, which stamps UPDATEDTIME on
 * every change. Rows are fetched oldest first in batches sized by the job queue and turned into
 * JobInfoObject instances carrying their module's executor class. Nothing is cached: each call
 * queries the database afresh.
 */
package com.calvodex.jobscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The job scheduler's settings (GlobalConfig, category JobScheduler: sizes, keep-alive and refill
 * interval in milliseconds), its lookups (JobStatus, JobModule with each module's executor class)
 * and the rows of its jobs (JobDetails).
 */
public class JobSchedulerUtil
{
	private static final Logger LOGGER = Logger.getLogger(JobSchedulerUtil.class.getName());

	public static int getJobInfoQueueSize()
	{
		return (int) getSetting("JOB_INFO_QUEUE_SIZE", 100);
	}

	public static int getRunnableJobQueueSize()
	{
		return (int) getSetting("RUNNABLE_JOB_QUEUE_SIZE", 10);
	}

	public static int getCoreThreadPoolSize()
	{
		return (int) getSetting("CORE_THREAD_POOL_SIZE", 5);
	}

	public static int getMaxThreadPoolSize()
	{
		return (int) getSetting("MAX_THREAD_POOL_SIZE", 10);
	}

	/**
	 * Milliseconds: the default of 60000 is one minute, and the refill interval below uses the
	 * same unit and default.
	 */
	public static long getThreadKeepAliveTimeInMilliSeconds()
	{
		return getSetting("THREAD_KEEP_ALIVE_TIME", 60000);
	}

	public static int getJobRefillInterval()
	{
		return (int) getSetting("JOB_REFILL_INTERVAL", 60000);
	}

	private static long getSetting(String parameter, long defaultValue)
	{
		try
		{
			// The default is passed to the config lookup as text; whatever text comes back is
			// parsed as a long, and any failure, such as a non-numeric value, goes to the catch
			// and returns the default.
			return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "JobScheduler", String.valueOf(defaultValue)));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Job scheduler setting " + parameter + " could not be read; " + defaultValue + " is used", e);
			return defaultValue;
		}
	}

	/**
	 * Reads STATUSID of the JobStatus row whose STATUSNAME equals the name; the two lookups below
	 * work the same way on JobModule.
	 */
	public static Long getJobStatusId(String statusName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("JobStatus", new Criteria(Column.getColumn("JobStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
	}

	public static Long getJobModuleId(String moduleName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("JobModule", new Criteria(Column.getColumn("JobModule", "MODULENAME"), moduleName, QueryConstants.EQUAL), "MODULEID");
	}

	public static String getJobExecutorClassName(String moduleName) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("JobModule", new Criteria(Column.getColumn("JobModule", "MODULENAME"), moduleName, QueryConstants.EQUAL), "EXECUTORCLASS");
	}

	public static JobInfoObject getJobInfoObjectFromDO(DataObject jobDO) throws Exception
	{
		// No in-memory objects are attached to the job built here.
		return getJobInfoObjectFromDO(jobDO, null);
	}

	/** The job of the JobDetails row, with its module's executor class; a job whose module has none is to be skipped. */
	public static JobInfoObject getJobInfoObjectFromDO(DataObject jobDO, JobInputObjectStore jobInputObjectStore) throws Exception
	{
		// Only the first JobDetails row is used, so the DataObject is expected to hold the one
		// job.
		Row jobRow = jobDO.getFirstRow("JobDetails");
		// The module is fetched by the job's MODULEID; when no module row matches, moduleRow is
		// null and the module name and executor class stay null.
		Row moduleRow = DataAccessUtil.getInstance().get("JobModule", new Criteria(Column.getColumn("JobModule", "MODULEID"), jobRow.get("MODULEID"), QueryConstants.EQUAL)).getRow("JobModule");
		JobInfoObject jobInfoObject = new JobInfoObject();
		jobInfoObject.setJobId(jobRow.getLong("JOBID"));
		jobInfoObject.setModuleName(moduleRow == null ? null : moduleRow.getString("MODULENAME"));
		jobInfoObject.setJobExecutorClass(moduleRow == null ? null : moduleRow.getString("EXECUTORCLASS"));
		String input = jobRow.getString("INPUTJSON");
		// A null INPUTJSON gives an empty JobInput; text that is not valid JSON makes JSONObject
		// throw, so the whole call fails.
		jobInfoObject.setJobInput(new JobInput(input == null ? null : new JSONObject(input)));
		jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		jobInfoObject.setSkipThisJob(jobInfoObject.getJobExecutorClass() == null);
		return jobInfoObject;
	}

	/** At most limit jobs of the status, oldest first. */
	public static DataObject getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum status, int limit) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("JobDetails"));
		query.setCriteria(new Criteria(Column.getColumn("JobDetails", "STATUSID"), status.statusId, QueryConstants.EQUAL));
		// Example: status TO_QUEUE with limit 100 returns up to the 100 lowest JOBIDs having that
		// status, in ascending order.
		query.addSortColumn(new SortColumn(Column.getColumn("JobDetails", "JOBID"), true));
		query.setRange(new Range(1, limit));
		return DataAccessUtil.getInstance().get(query);
	}

	/** A batch of jobs of the status as large as the job queue. */
	public static DataObject getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum status) throws Exception
	{
		// The batch size is JOB_INFO_QUEUE_SIZE, 100 unless configured.
		return getJobDOFromDBForJobStatusWithLimit(status, getJobInfoQueueSize());
	}

	/** Whether jobs wait in the database: TO_QUEUE or IN_QUEUE. */
	public static boolean isPendingJobAvailableInDB() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("JobDetails"));
		query.setCriteria(new Criteria(Column.getColumn("JobDetails", "STATUSID"), new Long[] {JobSchedulerStatusEnum.TO_QUEUE.statusId, JobSchedulerStatusEnum.IN_QUEUE.statusId}, QueryConstants.IN));
		// One row is enough, since only presence matters; containsTable is false when nothing
		// matched.
		query.setRange(new Range(1, 1));
		return DataAccessUtil.getInstance().get(query).containsTable("JobDetails");
	}

	public static void updateJobStatus(Long jobId, JobSchedulerStatusEnum status) throws Exception
	{
		updateStatus(new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, QueryConstants.EQUAL), status);
	}

	public static void updateInQueueJobStatusAsToQueue() throws Exception
	{
		// Turns every IN_QUEUE job back to TO_QUEUE in one update, so later TO_QUEUE fetches
		// return those jobs again.
		updateStatus(new Criteria(Column.getColumn("JobDetails", "STATUSID"), JobSchedulerStatusEnum.IN_QUEUE.statusId, QueryConstants.EQUAL), JobSchedulerStatusEnum.TO_QUEUE);
	}

	private static void updateStatus(Criteria criteria, JobSchedulerStatusEnum status) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl("JobDetails");
		query.setUpdateColumn("STATUSID", status.statusId);
		// Every status change, single or bulk, also sets UPDATEDTIME to the current epoch
		// milliseconds.
		query.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
		query.setCriteria(criteria);
		ResourcesUtil.getInstance().update(query);
	}

	public static void loadJobInputFromDB(JobInfoObject jobInfoObject) throws Exception
	{
		// Re-reads only INPUTJSON of the job's row and replaces the job's input; a null value
		// gives an empty input.
		String input = (String) DBUtilities.getInstance().getResultObject("JobDetails", new Criteria(Column.getColumn("JobDetails", "JOBID"), jobInfoObject.getJobId(), QueryConstants.EQUAL), "INPUTJSON");
		jobInfoObject.setJobInput(new JobInput(input == null ? null : new JSONObject(input)));
	}

	public static void deleteCompletedJobsFromDB(Long jobId) throws Exception
	{
		// Removes the JobDetails row by JOBID without checking its status first.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, QueryConstants.EQUAL));
	}
}

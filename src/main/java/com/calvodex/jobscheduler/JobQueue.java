package com.calvodex.jobscheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *
 * For loading jobs from data base to init an {@link ArrayBlockingQueue}
 *
 *
 */
public class JobQueue {

	private static Logger logger = Logger.getLogger(JobQueue.class.getName());

	/**
	 * Capacity is fixed once, when the class loads; later changes to the configured size do not
	 * resize this queue. A value below 1 makes the constructor throw.
	 */
	private static transient ArrayBlockingQueue<JobInfoObject> jobInfoQueue = new ArrayBlockingQueue<JobInfoObject>(JobSchedulerUtil.getJobInfoQueueSize());

	/**
	 * For initializing the JobQueue
	 *
	 * @throws Exception
	 * @throws DataAccessException
	 * @throws RemoteException
	 */
	public static void initJobQueue() throws RemoteException, DataAccessException, Exception {

		// updating "In Queue" jobs to "To Queue" for all the previously "In
		// Queue and crashed jobs
		JobSchedulerUtil.updateInQueueJobStatusAsToQueue();

		// loading the pending jobs into job queue
		loadJobsToJobQueue();
	}

	/**
	 * Set when a one-time job could not be offered to the queue. Cleared by a later successful
	 * offer, or when a refill finds no TO_QUEUE rows left in the DB.
	 */
	private static transient boolean queueOverFlow = false;

	/**
	 * Refuses direct queueing while older jobs still wait in the DB or an earlier job overflowed,
	 * so a new job does not go ahead of them.
	 */
	private static boolean canAddOneTimeJobToQueue() throws RemoteException, DataAccessException, Exception {

		boolean canAddOneTimeJobToQueue = true;

		boolean isPendingJobAvailableInDB = JobSchedulerUtil.isPendingJobAvailableInDB();

		// (1)queueOverFlow has the flag of whether an OTJ is not added to
		// JobQueue due to queue full or not.
		// (2)isPendingJobAvailableInDB checks whether there are some
		// "To Queue/ In Queue" jobs in the DB or not.
		if (queueOverFlow || isPendingJobAvailableInDB) {

			canAddOneTimeJobToQueue = false;
		}

		logger.log(Level.INFO, "queueOverFlow: {0}; isPendingJobAvailableInDB: {1}; canAddOneTimeJobToQueue: {2}", new Object[]
		{
				queueOverFlow,
				isPendingJobAvailableInDB,
				canAddOneTimeJobToQueue
		});

		return canAddOneTimeJobToQueue;
	}

	/**
	 * Each pass pulls one batch. It loops while a whole batch fits, and stops when the queue
	 * reaches the configured size, a batch is rejected part way, or the DB has no TO_QUEUE rows.
	 */
	public static void checkAndFillQueueFromDB() throws RemoteException, DataAccessException, Exception {

		while (true) {

			logger.log(Level.FINE, "Going to checkAndFillQueueFromDB");

			int jobQueueSize = size();

			int jobInfoQueueSize = JobSchedulerUtil.getJobInfoQueueSize();

			logger.log(Level.INFO, "checkAndFillQueueFromDB: jobQueueSize: {0}; jobInfoQueueSize: {1}", new Object[]
			{
					jobQueueSize,
					jobInfoQueueSize
			});

			// Compares against the current configured size, while the queue's capacity was fixed
			// at class load.
			if (jobQueueSize < jobInfoQueueSize) { // only if queue size is less than the configured ones

				logger.log(Level.INFO, "JobQueue.size is less than JobInfoQueueSize. So going to fill from db if available in DB");

				if (!fillJobInfoQueueFromDB()) {

					logger.log(Level.INFO, "fillJobInfoQueueFromDB completed. So returning from while..");
					break;
				} else {

					logger.log(Level.INFO, "Looping to fill again as jobs still exists in db or queue not yet full...");
				}
			} else {

				logger.log(Level.INFO, "JobQueue.size is 'NOT' less than JobInfoQueueSize. So returning...");
				break;
			}
		}
	}

	/**
	 * @param jobInput
	 * @param jobInputObjectStore
	 * @param jobExecutorEnum
	 * @return -- if OTJ is added successfully to job queue
	 * @throws Exception
	 */
	public static boolean addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum jobExecutorEnum) throws Exception {

		logger.log(Level.FINE, "addOneTimeJobToDB:::{0}", jobInput);

		// The helpdesk and credential keys must be set before addOneTimeJobToDB, which serialises
		// jobInput into INPUTJSON; keys added later would not be stored.
		setCurrentHelpDeskDetailsInJobInput(jobInput);

		setCredentialObjectInJobInput(jobInput);

		// Evaluated before this job's own row is inserted, which would otherwise count as a
		// pending job.
		boolean canAddJobToQueue = canAddOneTimeJobToQueue();

		// Inserted as IN_QUEUE; if it does not get into the queue, onQueueFull turns it back to
		// TO_QUEUE so the filler picks it up.
		DataObject jobDO = addOneTimeJobToDB(jobInput, jobExecutorEnum, JobSchedulerStatusEnum.IN_QUEUE);

		JobInfoObject jobInfoObject = null;
		try {

			jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDO, jobInputObjectStore);

			// A skipped job is deleted at once and reported as not queued, without touching
			// queueOverFlow.
			if (jobInfoObject.canSkipThisJob()) {

				Long jobId = jobInfoObject.getJobId();

				logger.log(Level.INFO, "JobExecutor: Going to delete the skipped job ::{0}", jobId);

				Criteria jobIdCriteria = new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, 0);

				ResourcesUtil.getInstance().delete(jobIdCriteria);

				logger.log(Level.INFO, "JobExecutor: Done deleting the job");

				return false;
			}

			String addedTo = null;

			// offer never blocks, and it is not attempted at all when canAddJobToQueue is false.
			if (canAddJobToQueue && jobInfoQueue.offer(jobInfoObject)) { // adding

				addedTo = "DB and QUEUE";

				queueOverFlow = false;
			} else { // If Job Queue is full

				addedTo = "DB ALONE";

				// Updating the status of job entry in data base for further queue refilling
				// because of OTJ adding failure in job queue

				queueOverFlow = true;

				onQueueFull(jobInfoObject);
			}

			logger.log(Level.INFO, "OTJ added to: {0}; jobId: {1}; current jobQueueSize:{2}", new Object[]
			{
					addedTo,
					jobInfoObject.getJobId(),
					size()
			});
		} catch (Exception e) {

			// The job is marked TO_QUEUE so the filler, or initJobQueue on restart, loads it
			// again. The return value then reflects queueOverFlow as earlier calls left it.
			logger.log(Level.SEVERE, "Exception occurred while adding one time job to Queue", e);

			// updating the job status to 'TO_QUEUE' to allow recovery this job entry in
			// server restart
			JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.TO_QUEUE);
		}
		// True means the job went into the in-memory queue; false means it waits in the DB as
		// TO_QUEUE or was skipped and deleted.
		return !queueOverFlow;
	}

	/**
	 * Getting the current logged in user credential object and put it in the job Input
	 *
	 * @param jobInput
	 * @throws Exception
	 */
	private static void setCredentialObjectInJobInput(JobInput jobInput) throws Exception {

		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();

		Credential loggedInUserCredential = sdu.getLoggedInUserCredentials();

		logger.log(Level.FINE, "setCredentialObjectInJobInput-loggedInUserCredential: {0}", loggedInUserCredential);

		// With no logged-in user, the credential key is simply left out of the job input.
		if (loggedInUserCredential != null) {

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("LOGIN_NAME", loggedInUserCredential.getLoginName());

			jsonObject.put("LOGIN_DOMAIN", loggedInUserCredential.getDomainName());

			jsonObject.put("LOGIN_USERID", loggedInUserCredential.getUserId());

			jobInput.toJSONObject().put("LOGGED_IN_USER_CREDENTIAL_JSON", jsonObject);
		}
	}

	/**
	 * Passes the current helpdesk details to the worker thread through the job input.
	 *
	 * @param jobInput
	 */
	private static void setCurrentHelpDeskDetailsInJobInput(JobInput jobInput) {

		// Failures are only logged, without the exception; the job is still added, just without
		// the helpdesk keys.
		try {

			Long helpdeskID = MDHThreadLocal.getHelpdesk();

			if (helpdeskID != null) {

				jobInput.toJSONObject().put("CURRENT_HELPDESKID", helpdeskID);

				jobInput.toJSONObject().put("IS_ORG_ADMIN_OPERATION", MDHThreadLocal.isOrgAdminOperationEnabled());
			}
		} catch (Exception e) {

			logger.log(Level.INFO, "Error while set current helpdeskid in JobInput.");
		}
	}

	private static void loadJobsToJobQueue() throws RemoteException, DataAccessException, Exception {

		// To Pickup the pending To Queue jobs
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum.TO_QUEUE, JobSchedulerUtil.getJobInfoQueueSize());

		fillJobInfoQueue(jobsDO);
	}

	/**
	 * take blocks until a job is available and throws InterruptedException if interrupted.
	 * synchronized lets only one caller wait at a time.
	 */
	public static synchronized JobInfoObject getJobFromQueue() throws RemoteException, DataAccessException, Exception {

		logger.log(Level.FINE, "JobQueue - getJobFromQueue called.");

		return jobInfoQueue.take(); // throws InterruptedException
	}

	public static int size() {

		return jobInfoQueue.size();
	}

	/**
	 * For adding a OTJ to dataBase
	 *
	 * @param jobInput
	 * @param jobExecutorEnum
	 * @return
	 * @throws RemoteException
	 * @throws DataAccessException
	 * @throws Exception
	 */
	public static DataObject addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum jobExecutorEnum, JobSchedulerStatusEnum jobSchedulerStatusEnum) throws RemoteException, DataAccessException, Exception {

		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();

		Row jobDetailsRow = new Row("JobDetails");
		dataObject.addRow(jobDetailsRow);

		// setting the moduleId
		jobDetailsRow.set("MODULEID", JobSchedulerUtil.getJobModuleId(jobExecutorEnum.name()));

		// setting the statusId
		jobDetailsRow.set("STATUSID", jobSchedulerStatusEnum.statusId);

		jobDetailsRow.set("INPUTJSON", jobInput.toString());

		jobDetailsRow.set("UPDATEDTIME", System.currentTimeMillis());

		// The DataObject returned by add, not the one built here, is passed on.
		dataObject = ResourcesUtil.getInstance().add(dataObject);

		return dataObject;
	}

	/**
	 * When Job queue is full it updating the data base status
	 *
	 * @param jobInfoObject
	 * @throws DataAccessException
	 * @throws RemoteException
	 */
	public static void onQueueFull(JobInfoObject jobInfoObject) throws RemoteException, DataAccessException, Exception {

		JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.TO_QUEUE);

		logger.log(Level.INFO, "Queue is full. So added the queue entry only in db for further processing. JOBID: {0}", jobInfoObject.getJobId());
	}

	/**
	 * this method will called when {@link JobInfoObject} adding failure during re
	 * filling Queue from data base
	 *
	 * @param jobInfoObject
	 */
	public static void onRefillingQueueFull(JobInfoObject jobInfoObject) {

		// The job is simply skipped for now; no status update is done here.

		logger.log(Level.INFO, "onRefillingQueueFull is full. So skipping for now. JOBID: {0}", jobInfoObject.getJobId());
	}

	/**
	 * filling the job Queue from data base. With Job status "To Queue" while refreshing the queue.
	 *
	 * @return --boolean :: TRUE, If all loaded job entries were handled. FALSE, If job queue is full or there is no job entry in DB
	 * @throws Exception
	 * @throws DataAccessException
	 * @throws RemoteException
	 */
	public static boolean fillJobInfoQueueFromDB() throws RemoteException, DataAccessException, Exception {

		// Batch size is chosen by JobSchedulerUtil, not by the free space in the queue.
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum.TO_QUEUE);

		return fillJobInfoQueue(jobsDO);
	}

	/**
	 * filling job queue from given db response
	 *
	 * @param jobsDO
	 * @return -- boolean TRUE, If filling is completed successfully. FALSE, If job queue is full or there is no job entry
	 * @throws Exception
	 */
	private static boolean fillJobInfoQueue(DataObject jobsDO) throws Exception {

		// An empty result goes straight to the end, which clears queueOverFlow and returns false
		// so the refill loop stops.
		if (!jobsDO.isEmpty()) {

			ArrayList<Long> skippedJobIds = new ArrayList<Long>();

			try {

				Iterator<?> rowsItr = jobsDO.getRows("JobDetails");

				ArrayList<String> tableNamesAL = new ArrayList<String>();

				tableNamesAL.add("JobDetails");

				while (rowsItr.hasNext()) {

					Row jobRow = (Row) rowsItr.next();

					DataObject jobDetailsDO = jobsDO.getDataObject(tableNamesAL, jobRow);

					JobInfoObject jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDetailsDO);

					// Skipped jobs are collected and deleted together in the finally block, even
					// after an early return or an exception.
					if (jobInfoObject.canSkipThisJob()) {

						skippedJobIds.add(jobInfoObject.getJobId());

						continue;
					}

					// Status becomes IN_QUEUE only after a successful offer. On rejection the rest
					// of the batch stays TO_QUEUE for the next cycle.
					if (jobInfoQueue.offer(jobInfoObject)) {

						JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.IN_QUEUE);

					} else {

						logger.log(Level.INFO, "Skipping fillJobInfoQueue as Queue rejected an add entry..");

						// Queue is full.
						// And loading may skip if we have rejected one job from the list
						return false;
					}
				}

				// Queue is not yet full. Still there is space in queue.
				// And also loaded all the present job entries from DB.
				return true;

			} catch (Exception e) {

				logger.log(Level.INFO, "JobExecutor: Exception occurred while filling JobQueue:", e);

				throw e;

			} finally {

				// Clears helpdesk and user ids on this thread so they do not carry over to later
				// work on it.
				MDHThreadLocal.setHelpdeskId(null);

				MDHThreadLocal.setUserId(null);

				// Have to delete the skipped job entries because they are NOT added into
				// JobQueue.

				if (skippedJobIds.size() > 0) {

					logger.log(Level.INFO, "JobExecutor: Going to delete the skipped jobs :: {0}", skippedJobIds);

					Criteria jobIdCriteria = new Criteria(Column.getColumn("JobDetails", "JOBID"), skippedJobIds.toArray(), 8);

					ResourcesUtil.getInstance().delete(jobIdCriteria);

					logger.log(Level.INFO, "JobExecutor: Done deleting the jobs");
				}
			}
		}

		// Reached only when the DB returned no TO_QUEUE rows, so nothing is waiting any longer.
		queueOverFlow = false;
		// Queue is not yet full. Still there is space in queue.
		// And also queue is no more job entries in DB for add.
		logger.log(Level.INFO, "fillJobInfoQueue. There is no job entry in db");

		return false;
	}
}

package com.calvodex.jobscheduler;

import com.adventnet.authentication.util.AuthUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an abstract class for Job execution. Different products can extend this class.
 */
public abstract class JobExecutorImpl implements JobExecutorIfc
{

    private static Logger logger = Logger.getLogger(JobExecutorImpl.class.getName());
    protected JobInfoObject jobInfoObject;

    public JobExecutorImpl(JobInfoObject jobInfoObject)
    {
        // The field initializer has already run here, so this passes 360 to the setter and leaves
        // the default unchanged.
        setTimeOutInMilliSeconds(timeOutInMilliSeconds);
        this.jobInfoObject = jobInfoObject;
        logger.log(Level.FINE, "Constructor called for job Id: {0}", this.jobInfoObject.getJobId());
    }

    @Override
    public void preExecute() throws Exception
    {
        logger.log(Level.INFO, "preExecute called for job Id: {0}", jobInfoObject.getJobId());
        JobInput jobInput = jobInfoObject.getJobInput();
        logger.log(Level.FINE, "preExecute jobInput: {0}", jobInput);
        // Input is reloaded from the database only when it is absent or empty, so input set by the
        // caller is kept.
        if (jobInput == null || jobInput.isEmpty())
        {
            // load the jobInput from Db into jobInfoObject
            logger.log(Level.FINE, "Going to build The JobInfoObjectFromDB-loadJobInputFromDB");
            JobSchedulerUtil.loadJobInputFromDB(jobInfoObject);
            logger.log(Level.FINE, "after loadJobInputFromDB - this.jobInfoObject: {0}", jobInfoObject);
        }
        if (jobInfoObject.getJobInputObjectStore() == null || jobInfoObject.getJobInputObjectStore().isEmpty())
        {
            loadJobInputObjectStore();
            logger.log(Level.FINE, "after loadJobInputObjectStore - this.jobInfoObject: {0}", jobInfoObject);
        }
        // The job is marked IN_PROGRESS only after both loads succeed.
        JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.IN_PROGRESS);
        logger.log(Level.INFO, "preExecute end for job Id: {0}", jobInfoObject.getJobId());
    }

    @Override
    public void postExecuteOnSuccess() throws Exception
    {
        AuthUtil.flushCredentials();
        logger.log(Level.INFO, "postExecute called for job Id: {0}", this.jobInfoObject.getJobId());
        deleteJobOnComplete();
        logger.log(Level.INFO, "postExecute end for job Id: {0}", this.jobInfoObject.getJobId());
    }

    /**
     * The steps run in order, and an exception skips the rest and reaches JobExecutor wrapped in
     * an ExecutionException. So postExecuteOnSuccess runs only for a job whose execute finished.
     */
    @Override
    public Object call() throws Exception
    {
        preExecute();
        execute();
        postExecuteOnSuccess();
        return "Successfully Completed the job Id: " + jobInfoObject.getJobId();
    }

    // ******************************************* to override by derived classes
    protected void deleteJobOnComplete() throws Exception
    {
        try
        {
            logger.log(Level.INFO, "deleteJobOnComplete job Id: {0}", jobInfoObject.getJobId());
            JobSchedulerUtil.deleteCompletedJobsFromDB(jobInfoObject.getJobId());
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception deleteJobOnComplete: {0}", jobInfoObject.getJobId());
            logger.log(Level.SEVERE, "Exception trace - ", e);
            throw e;
        }
    }

    /**
     * This method will be invoked by the JobExecutor class, after a TimeoutException occurred while executing the job.
     * The derived classes can override this method and handle the timeout operations.
     *
     * @param toe : TimeoutException occurred while executing the job.
     * @throws java.lang.Exception
     */
    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
    {
        AuthUtil.flushCredentials();
        logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());
    }

    /**
     * This method will be invoked by the JobExecutor class, after an exception occurred while executing the job.
     * The derived classes can override this method and update the failure status.
     *
     * By default, the job will be deleted from db.
     *
     * @param e : Exception occurred while executing the job.
     * @throws java.lang.Exception
     */
    @Override
    public void onJobExecutionFailure(Exception e) throws Exception
    {
        AuthUtil.flushCredentials();
        logger.log(Level.SEVERE, "onJobExecutionFailure - deleting the job Id: {0}", jobInfoObject.getJobId());
        try
        {
            // By default a failed job is deleted just like a completed one. If the delete fails,
            // the original failure is rethrown, not the delete error.
            deleteJobOnComplete();
        }
        catch(Exception e1)
        {
            logger.log(Level.SEVERE, "Exception occurred while deleting the job id", e1);
            throw e;
        }
    }
    /**
     * default timeout for the job to get completed, in seconds. Also the upper limit accepted by setTimeOutInMilliSeconds.
     */
    private long timeOutInMilliSeconds = 6 * 60L; //6 minutes

    /**
     * Sets the timeout for the job, to get terminated due to timeout. This method will be invoked typically from the constructor.
     *
     * @param timeOutInMilliSeconds timeout in seconds
     */
    @Override
    public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds)
    {
        // The accepted range is 5 up to the current value, in seconds. From the default 360, a
        // call with 60 is taken, but a later call with 120 is then refused and 60 stays.
        if (timeOutInMilliSeconds >= 5L && timeOutInMilliSeconds <= this.timeOutInMilliSeconds)
        {
            this.timeOutInMilliSeconds = timeOutInMilliSeconds;
        }
        else
        {
            logger.log(Level.WARNING,
                    "timeOutInMilliSeconds = {0} should be between 5 seconds "
                    + "to {1} seconds. So setting timeOutInMilliSeconds as {2} seconds.",
                    new Object[]{timeOutInMilliSeconds, this.timeOutInMilliSeconds, getTimeOutInMilliSeconds()});
        }

    }

    @Override
    public long getTimeOutInMilliSeconds()
    {
        logger.log(Level.FINE, "getTimeOutInMilliSeconds timeOutInMilliSeconds: {0}",
                timeOutInMilliSeconds);
        return timeOutInMilliSeconds;
    }
}

/*
 * Runs one scheduled job on its own single-thread executor and puts a time limit on it. run picks
 * the job's JobExecutorIfc through JobExecutorDecider, submits it, and waits on the future for the
 * limit that implementation reports. A timeout first goes to onJobExecutionTimeOut, then cancels
 * the task and is rethrown, so it also reaches onJobExecutionFailure, as do exceptions thrown by
 * the job itself. Once created, the executor is shut down in every case, and run catches every
 * Exception, so none escapes to the thread running this Runnable.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobExecutor implements Runnable
{
    private JobInfoObject jobInfoObject;
    private static Logger logger = Logger.getLogger(JobExecutor.class.getName());

    public JobExecutor(JobInfoObject jobInfoObject)
    {
        this.jobInfoObject = jobInfoObject;
        logger.log(Level.INFO, "JobExecutor instance created for JobId: {0}", jobInfoObject.getJobId());
        logger.log(Level.FINE, "jobInfoObject: {0}", this.jobInfoObject);
    }

    @Override
    public void run()
    {
        // Declared outside the try so the catch and finally blocks can reach them; either may
        // still be null if an earlier step throws.
        ExecutorService executor = null;
        JobExecutorIfc jobExecutorIfc = null;
        try
        {
            //use to run main tasks like performing job operations and all
            executor = Executors.newSingleThreadExecutor();
            jobExecutorIfc = JobExecutorDecider.decideJobExecutor(jobInfoObject);
            // The job runs on the private worker thread while this thread blocks in future.get, so
            // the wait can be bounded and the worker interrupted.
            Future<Object> future = executor.submit(jobExecutorIfc);

            //Set the timeout for the future object based on the timeout set by the various implementation types.
            try
            {
                // A JobExecutorImpl subclass that keeps the default returns 360 here, so
                // future.get below waits up to 360 seconds, six minutes.
                long timeOut = jobExecutorIfc.getTimeOutInMilliSeconds();
                logger.log(Level.FINE, "timeout for the new task is: {0}, jobInfoObject: {1}", new Object[] {timeOut, jobInfoObject});
                // The timeout value is interpreted in seconds
                Object resultObject = future.get(timeOut, TimeUnit.SECONDS);
                logger.log(Level.FINE, "Successfully completed the job execution for the job id: {0} and the resultObject is: {1}", new Object[] {jobInfoObject.getJobId(), resultObject});

            }
            catch (TimeoutException toe)
            {
                logger.log(Level.WARNING,
                        "TimeoutException occurred while executing job id: {0}",
                        jobInfoObject.getJobId());
                logger.log(Level.WARNING, "Exception trace -", toe);
                // Handling onJobExecutionTimeOut
                try
                {
                    // The timeout handler has its own try so that an exception from it cannot skip
                    // the cancel and rethrow that follow.
                    jobExecutorIfc.onJobExecutionTimeOut(toe);
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "Exception in handling onJobExecutionTimeOut for job id: {0}",
                               jobInfoObject.getJobId());
                    logger.log(Level.SEVERE, "Exception trace -", e);
                }

                logger.log(Level.WARNING, "Cancelling the future object {0} due to TimeoutException for the job Id {1}", new Object[] {future, jobInfoObject.getJobId()});
                future.cancel(true); //this method will interrupt the running thread
                logger.log(Level.WARNING, "Cancelled the future: {0}; future.isCancelled(): {1}; "
                        + "future.isDone(): {2}", new Object[] {future, future.isCancelled(), future.isDone()});
                // Rethrowing sends the timeout to the outer catch, so a timed-out job gets
                // onJobExecutionFailure as well, after onJobExecutionTimeOut.
                throw toe;
            }
            logger.log(Level.FINE,
                    "Job execution completed without any exception for job id: {0}",
                    jobInfoObject.getJobId());

        }
        catch(Exception e)
        {
            // An ExecutionException wrapping the job's own exception also lands here, since only
            // TimeoutException is caught around future.get.
            logger.log(Level.SEVERE,
                    "Exception occurred while executing job id: {0}",
                    jobInfoObject.getJobId());
            logger.log(Level.SEVERE, "Exception trace -", e);
            try
            {
                jobExecutorIfc.onJobExecutionFailure(e);
            }
            catch(Exception e2)
            {
                logger.log(Level.SEVERE, "Exception in handling onJobExecutionFailure: ", e2);

            }
        }
        finally
        {
            //shutdown executor
            if (executor != null)
            {
                logger.log(Level.INFO, "Going to shutdown the executor for the job Id: {0}",
                           jobInfoObject.getJobId());

                // shutdownNow interrupts the worker if it is still running, as after a timeout; a
                // new executor is made on each run, so each run's thread is released here.
                executor.shutdownNow();
                try
                {
                    // Waiting till some minutes for to terminate
                    executor.awaitTermination(5, TimeUnit.MINUTES);
                    // awaitTermination returns false if five minutes pass without termination;
                    // that result isn't checked, so this line is logged either way.
                    logger.log(Level.INFO, "Waited for the job id {0} to terminate", jobInfoObject.getJobId());

                }
                catch(InterruptedException e)
                {
                    logger.log(Level.SEVERE, "Interrupted exception occurred while setting the thread to wait", e);
                }
                logger.log(Level.INFO, "Initiated executor shutdown for the job Id: {0}",
                           jobInfoObject.getJobId());

            }

            logger.log(Level.INFO,
                    "Job execution completed for job id: {0}",
                    jobInfoObject.getJobId());
        }
    }

}

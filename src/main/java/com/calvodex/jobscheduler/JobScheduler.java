package com.calvodex.jobscheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *
 * Job Scheduler for scheduling and managing the background jobs of product
 *
 *
 */
public class JobScheduler implements Runnable {

	private static Logger logger = Logger.getLogger(JobScheduler.class.getName());

	/**
	 * Starts true and turns false only when initJobQueue fails.
	 */
	private static boolean isJobSchedulerRunning = true;

	public static boolean isJobSchedulerRunning() {
		return isJobSchedulerRunning;
	}

	@Override
	public void run() {

		logger.log(Level.INFO, "JobScheduler started...");

		/**
		 * Worker or RunnableJobQueue to hold the runnable JobExecutor objects.
		 **/

		BlockingQueue<Runnable> runnableJobQueue = new ArrayBlockingQueue<Runnable>(JobSchedulerUtil.getRunnableJobQueueSize());

		// permits cover the worker queue capacity plus the max threads, less one
		int semaphorePermits = JobSchedulerUtil.getRunnableJobQueueSize() + JobSchedulerUtil.getMaxThreadPoolSize() - 1;
		CustomThreadPoolExecutor customExecutor = new CustomThreadPoolExecutor(JobSchedulerUtil.getCoreThreadPoolSize(), JobSchedulerUtil.getMaxThreadPoolSize(),
				JobSchedulerUtil.getThreadKeepAliveTimeInMilliSeconds(), TimeUnit.MILLISECONDS, runnableJobQueue, semaphorePermits);

		// Core threads also end after the keep-alive time when idle. ThreadPoolExecutor throws if
		// the keep-alive time is not above zero.
		customExecutor.allowCoreThreadTimeOut(true);
		logger.log(Level.INFO, "JobScheduler - runnableJobQueue, CustomThreadPoolExecutor created...");

		// to indicate that the job scheduler has been started.
		isJobSchedulerRunning = true;
		
		// If initialisation fails, run ends with the flag false, and the filler thread is never
		// started.
		try {

			// initializing the JobQueue
			JobQueue.initJobQueue();

			// Filling the JobQueue while server is running
			Thread filler = new Thread(new JobQueueFiller());
			filler.start();

			while (true) {

				logger.log(Level.INFO, "Starting to get job from queue to execute.");

				JobInfoObject jobInfoObject = null;

				try {

					// getting a job details from the JobQueue
					jobInfoObject = JobQueue.getJobFromQueue();

					// Job Worker
					JobExecutor jobExecutor = new JobExecutor(jobInfoObject);

					customExecutor.safeExecute(jobExecutor);

				} catch (InterruptedException e) {

					// the web app stops
					filler.interrupt();
					customExecutor.shutdown();
					break;
				} catch (Exception e) {

					logger.log(Level.SEVERE, "Job Execution Exception for jobInfoObject: {0}", jobInfoObject);

					// continuing the loop for executing other jobs
					logger.log(Level.SEVERE, "Exception is:", e);
				} finally {

					logger.log(Level.FINE, "Worker or RunnableJobQueue size: {0}; JOBQ size: {1}", new Object[]
					{
							runnableJobQueue.size(),
							JobQueue.size()
					});
				}
			}

		} catch (Exception e) {

			// to notify the initializing failure of job scheduler
			isJobSchedulerRunning = false; 
			
			logger.log(Level.SEVERE, "Exception in starting JobScheduler. Hence not starting JobScheduler.. ", e);
		}
	}
}

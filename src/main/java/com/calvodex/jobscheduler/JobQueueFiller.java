/*
 * Keeps the in-memory job queue topped up from the database on a background thread: each pass
 * calls JobQueue.checkAndFillQueueFromDB and then sleeps for the refill interval, and an interrupt
 * ends the thread.
 */
package com.calvodex.jobscheduler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * for filling job queue while server is running
 *
 *
 */
public class JobQueueFiller implements Runnable {

	private static Logger logger = Logger.getLogger(JobQueueFiller.class.getName());

	@Override
	public void run() {

		int interval = JobSchedulerUtil.getJobRefillInterval();

		while (true) {

			logger.log(Level.INFO, "Starting job queue filler in the interval: {0}", interval);

			try {

				JobQueue.checkAndFillQueueFromDB();

				logger.log(Level.INFO, "Next refilling time at: {0}", new Date(System.currentTimeMillis() + interval));

				Thread.sleep(interval);

			} catch (InterruptedException e) {

				// the job scheduler stops
				return;
			} catch (Exception e) {

				logger.log(Level.SEVERE, "Exception in JobQueueFiller. Exception is: ", e);

				try {
					// Sleeping after a failure as well keeps a repeating database error from
					// spinning the loop.
					Thread.sleep(interval);
				} catch (InterruptedException ie) {
					// the job scheduler stops
					return;
				}
			}
		}
	}
}

/*
 * Job statuses whose constructor looks up each constant's database status id from its name when
 * the enum class initializes.
 */
package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum JobSchedulerStatusEnum {

	IN_QUEUE,
	TO_QUEUE,
	IN_PROGRESS;

	public String statusName;

	public Long statusId;

	JobSchedulerStatusEnum() {

		Logger logger = Logger.getLogger(JobSchedulerStatusEnum.class.getName());

		this.statusName = name();

		try {

			this.statusId = JobSchedulerUtil.getJobStatusId(statusName);

			logger.log(Level.INFO, "__DEBUG__ | statusID for {0} is {1}", new Object[]
			{
					statusName,
					statusId
			});

		} catch (Exception e) {

			// On failure the exception is only logged, which leaves statusId null for that
			// constant.
			logger.log(Level.INFO, "__DEBUG__ | Exception while setting statusID for {0}", statusName);
			logger.log(Level.INFO, "Exception trace - ", e);
		}

	}

}

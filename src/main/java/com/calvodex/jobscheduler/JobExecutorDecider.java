/*
 * Builds a job's executor by reflection: loads the class named in the job, then calls its
 * one-argument JobInfoObject constructor, failing with an exception otherwise.
 */
package com.calvodex.jobscheduler;

/**
 * The executor of a job: a new instance of the executor class of its module, built with the job.
 */
public class JobExecutorDecider
{
	public static JobExecutorIfc decideJobExecutor(JobInfoObject jobInfoObject) throws Exception
	{
		return (JobExecutorIfc) Class.forName(jobInfoObject.getJobExecutorClass()).getConstructor(JobInfoObject.class).newInstance(jobInfoObject);
	}
}

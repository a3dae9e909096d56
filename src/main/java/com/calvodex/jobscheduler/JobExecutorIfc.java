/*
 * Defines one job's executor as a Callable: setup, the work itself, a success step, loading
 * in-memory inputs, hooks for timeout and failure, and the timeout the runner enforces.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * One job's executor: JobExecutor runs call() with the timeout the executor gives, and calls the
 * timeout and failure hooks.
 */
public interface JobExecutorIfc extends Callable<Object>
{
	void preExecute() throws Exception;

	void execute() throws Exception;

	void postExecuteOnSuccess() throws Exception;

	void loadJobInputObjectStore() throws Exception;

	void onJobExecutionTimeOut(TimeoutException toe) throws Exception;

	void onJobExecutionFailure(Exception e) throws Exception;

	void setTimeOutInMilliSeconds(long timeOutInMilliSeconds);

	long getTimeOutInMilliSeconds();
}

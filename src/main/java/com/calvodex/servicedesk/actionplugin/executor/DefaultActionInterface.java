/*
 * A single contract: execute takes ExecutorData and may throw any exception.
 */
package com.calvodex.servicedesk.actionplugin.executor;

/**
 * An action that an action executor runs on the data it is handed.
 */
public interface DefaultActionInterface
{
	void execute(ExecutorData executorData) throws Exception;
}

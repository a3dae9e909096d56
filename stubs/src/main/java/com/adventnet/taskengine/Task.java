// Stand-in for the outside task engine: a task that the engine runs on its schedule, a new instance each run.
package com.adventnet.taskengine;

public interface Task
{
	void executeTask(TaskContext context) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}

// Stand-in for the outside task engine: a task's failure.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
}

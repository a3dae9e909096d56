/*
 * Lists the job modules the scheduler knows. Each constant's constructor runs once, when the enum
 * is initialized, and resolves its executor class name from its own name through JobSchedulerUtil.
 */
package com.calvodex.jobscheduler;

/**
 * This enum contains the list of supported JobExecutor modules
 *
 */
public enum JobExecutorEnum
{

    MAIL_NOTIFICATION_JOB,
    EXTERNAL_ACTION_JOB,
    COMMENT_NOTIFICATION_JOB,
    PROJECT_NOTIFICATION_JOB,
    CHANGE_NOTIFICATION_JOB,
    RELEASE_NOTIFICATION_JOB,
    CHAT_MESSAGE_NOTIFICATION_JOB,
    APPROVAL_NOTIFICATION_JOB,
    COMMON_ACTIONS_NOTIFICATION_JOB,
    External_CACHE_CLEANUP_JOB,
    TASK_NOTIFICATION_JOB,
    COMMON_ACTIONS_JOB,
    TIMER_ACTION_JOB,
    SOLUTION_NOTIFICATION_JOB,

    WORKFLOW_JOB;

    public String executorClass;
    public String moduleName;

    JobExecutorEnum()
    {
        try
        {
            moduleName = this.name();
            // If the lookup throws, the trace is printed and executorClass stays null, but the
            // constant is still created.
            executorClass = JobSchedulerUtil.getJobExecutorClassName(moduleName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

};

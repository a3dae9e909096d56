package com.calvodex.jobscheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pool whose safeExecute caps the tasks in flight with a semaphore. A permit is taken before
 * submission and given back in afterExecute once the task has run.
 */
public class CustomThreadPoolExecutor extends ThreadPoolExecutor
{
    private static Logger logger = Logger.getLogger(CustomThreadPoolExecutor.class.getName());
    private final Semaphore semaphore;

    public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long threadKeepAliveTime, TimeUnit timeUnit,
            BlockingQueue<Runnable> workQueue, int semaphorePermits)
    {
        super(corePoolSize, maximumPoolSize, threadKeepAliveTime, timeUnit, workQueue);
        semaphore = new Semaphore(semaphorePermits);
        // This handler runs on the submitting thread. Unless the pool is shut down, it blocks that
        // thread for 5 seconds, then resubmits through the overridden execute, so a second
        // rejection enters this handler again.
        setRejectedExecutionHandler((runnable, executor) -> {
            try
            {
                if (executor.isShutdown())
                {
                    logger.log(Level.SEVERE, "Job Rejected. Executor is shut down, discarding job.");
                    return;
                }
                logger.log(Level.SEVERE, "Job Rejected. Trying to execute again...");
                Thread.sleep(5000L);
                executor.execute(runnable);
                logger.log(Level.INFO, "Executed the rejected job!");
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Exception while rescheduling job in RejectedExecutionHandler!", ex);
            }
        });
    }

    /**
     * Retries until a permit is obtained. An interrupt is logged and swallowed, so a caller
     * blocked here can only leave by getting a permit.
     */
    private void acquire()
    {
        boolean acquired = false;
        do
        {
            try
            {
                semaphore.acquire();
                acquired = true;
                logger.log(Level.FINE, "Acquired Semaphore");
            }
            catch (InterruptedException ignored)
            {
                logger.log(Level.INFO, "InterruptedException while trying to acquire semaphore permit! Trying again...");
            }
        }
        while (!acquired);
    }

    private void release()
    {
        semaphore.release();
        logger.log(Level.FINE, "Released Semaphore");
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        super.beforeExecute(t, r);
        logger.log(Level.FINE, "Called beforeExecute");
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
        // t is non-null only when the task threw out of run.
        if(t != null)
        {
            logger.log(Level.INFO, "Perform exception handler logic.." + t);
        }
        logger.log(Level.FINE, "Called afterExecute");
        // Runs for every finished task, so one permit comes back per task run.
        release();
    }

    /**
     * Executes the given task sometime in the future.  The task
     * may execute in a new thread or in an existing pooled thread.
     * Blocks until a semaphore permit is available; the permit is
     * released after the task has run.
     *
     * <p>If the task cannot be submitted for execution, either because this
     * executor has been shutdown or because its capacity has been reached,
     * the task is handled by the current <tt>RejectedExecutionHandler</tt>.
     *
     * @param command the task to execute
     */
    public void safeExecute(Runnable command)
    {
        logger.log(Level.FINE, "Performing safeExecute");
        acquire();
        execute(command);
    }

    @Override
    public void execute(Runnable command)
    {
        logger.log(Level.FINE, "Performing execute");
        // Any exception here, including a rejection passed back by the handler, is logged and
        // never reaches the caller.
        try {
            super.execute(command);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in execute!", ex);
        }
    }

}

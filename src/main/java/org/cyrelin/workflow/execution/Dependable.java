package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Something that other tasks can depend on: a unit of execution that can be waited for,
 * and whose outcome can be asked for once it has finished. Both a single
 * {@link TaskMonitor} and a {@link MonitorSet} are dependable.
 */
public interface Dependable
{
    /**
     * Get the task, or container of tasks, being run.
     * @return The task or container.
     */
    TaskContainer getTask();

    /**
     * Get the name by which this is known while it runs.
     * @return The name.
     */
    String getName();

    /**
     * Get the current stage of execution.
     * @return The status.
     */
    ExecutionStatus getStatus();

    /**
     * Block until execution has finished and has been finalised.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    void waitFor() throws InterruptedException;

    /**
     * Whether execution has finished successfully.
     * @return true if it succeeded.
     */
    boolean isSuccessful();

    /**
     * Get the reason execution failed.
     * @return The failure, or null if there is none.
     */
    Throwable getFailure();

    /**
     * Whether any work was actually done, as opposed to finding everything already up to date.
     * @return true if some work was done.
     */
    boolean hasDoneAnyWork();
}

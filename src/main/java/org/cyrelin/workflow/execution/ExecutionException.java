package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Thrown when a task cannot be prepared or run, or when it fails while running.
 * The exception carries the task (or the container of tasks) it is about.
 * <p>
 * Whether another attempt at the task is worthwhile is given by {@link #canRetry()}.
 * Failures at run time may be passing conditions and can be retried; subclasses
 * for problems that another attempt cannot change say otherwise.
 */
public class ExecutionException extends Exception
{
    private static final long serialVersionUID = 4307311938227163525L;

    /** The task or container of tasks that failed. */
    private final transient TaskContainer task;

    /**
     * Create an exception for the given task.
     * @param task The task that failed.
     * @param message The description of the failure.
     */
    public ExecutionException(TaskContainer task, String message)
    {
        super(message);
        this.task = task;
    }

    /**
     * Create an exception for the given task with the exception that caused it.
     * @param task The task that failed.
     * @param message The description of the failure.
     * @param cause The underlying cause of the failure.
     */
    public ExecutionException(TaskContainer task, String message, Throwable cause)
    {
        // A null cause is allowed; DependencyFailureException and CollectiveExecutionException may
        // pass one.
        super(message, cause);
        this.task = task;
    }

    /**
     * Get the task this exception is about.
     * @return The task or container of tasks that failed.
     */
    public TaskContainer getTask()
    {
        // Returns null once the exception has been serialised and read back, since the field is
        // transient.
        return task;
    }

    /**
     * Whether the failure described by this exception might not happen again if the
     * task is run again.
     * @return true if a further attempt at the task is worthwhile.
     */
    public boolean canRetry()
    {
        // Every ExecutionException thrown directly, rather than as a subclass, is treated as
        // retryable.
        return true;
    }
}

package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when a task cannot run because a task it depends on has failed.
 * The failure of that preceding task is the cause.
 */
public class DependencyFailureException extends ExecutionException
{
    private static final long serialVersionUID = -6188046713520733315L;

    /**
     * @param task The task that cannot run.
     * @param failedPrecedent The preceding task that failed.
     * @param message The description of the problem.
     * @param cause The failure of the preceding task, possibly null.
     */
    public DependencyFailureException(Task task, Task failedPrecedent, String message, Throwable cause)
    {
        // getTask() gives the task that could not run; the preceding failure is reached through
        // getCause(), which may be null.
        super(task, message, cause);
    }

    /**
     * A task is not run again for the failure of another one; the preceding task has
     * its own attempts.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        return false;
    }
}

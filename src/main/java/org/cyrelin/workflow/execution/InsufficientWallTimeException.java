package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when a job has been stopped because it ran for longer than its wall time allowed.
 */
public class InsufficientWallTimeException extends ExecutionException
{
    private static final long serialVersionUID = -5346914566474017001L;

    /**
     * canRetry is not overridden, so retrying follows the ExecutionException behaviour.
     */
    public InsufficientWallTimeException(Task task, String message)
    {
        super(task, message);
    }
}

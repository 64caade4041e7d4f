package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when a job has been stopped, or has failed, because it did not have enough memory.
 * A monitor failing with this exception may be run again with more memory.
 */
public class InsufficientMemoryException extends ExecutionException
{
    private static final long serialVersionUID = 3994541367302596208L;

    /**
     * canRetry is not overridden here, so retrying follows the ExecutionException behaviour.
     */
    public InsufficientMemoryException(Task task, String message)
    {
        super(task, message);
    }
}

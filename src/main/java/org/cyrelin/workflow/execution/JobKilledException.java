package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when a job has been killed, by a user or by the system running it.
 */
public class JobKilledException extends ExecutionException
{
    private static final long serialVersionUID = -717366002893394302L;

    public JobKilledException(Task task, String message)
    {
        super(task, message);
    }

    /**
     * A killed job was stopped on purpose, so it is not started again.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        // Fixed whatever the message, so every killed job is treated as final.
        return false;
    }
}

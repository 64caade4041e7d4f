package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when the external process of a task has ended unsuccessfully. It carries what
 * the process wrote to its error output, which the job summary shows with the failure.
 */
public class ProcessFailureException extends ExecutionException
{
    private static final long serialVersionUID = -2569402734213150652L;

    /** The error output of the process, null if there was none. */
    private final String errorOutput;

    /**
     * @param task The task whose process failed.
     * @param message The description of the failure.
     * @param exitCode The exit code of the process, or null if it is not known.
     * @param errorOutput The error output of the process, or null if there was none.
     */
    public ProcessFailureException(Task task, String message, Integer exitCode, String errorOutput)
    {
        super(task, message);
        // Stored as given, so getErrorOutput can return null and callers must allow for it.
        this.errorOutput = errorOutput;
    }

    /**
     * Get what the failed process wrote to its error output.
     * @return The error output, or null if there was none.
     */
    public String getErrorOutput()
    {
        return errorOutput;
    }
}

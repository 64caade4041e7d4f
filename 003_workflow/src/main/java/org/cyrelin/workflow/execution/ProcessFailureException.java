package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when the external process of a task has ended unsuccessfully. It carries the
 * exit code of the process, when known, and what the process wrote to its error output.
 */
public class ProcessFailureException extends ExecutionException
{
    private static final long serialVersionUID = -2569402734213150652L;

    /** The exit code of the process, null if not known. */
    private final Integer exitCode;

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
        this.exitCode = exitCode;
        this.errorOutput = errorOutput;
    }

    /**
     * Get the exit code of the failed process.
     * @return The exit code, or null if it is not known.
     */
    public Integer getExitCode()
    {
        return exitCode;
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

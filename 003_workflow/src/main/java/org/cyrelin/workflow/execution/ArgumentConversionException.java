package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;

/**
 * Thrown when the expanded value of an argument cannot be converted into the type
 * its descriptor gives.
 */
public class ArgumentConversionException extends ExecutionException
{
    private static final long serialVersionUID = -1902738315227395018L;

    /** The argument whose value could not be converted. */
    private final transient TaskVariable variable;

    public ArgumentConversionException(Task task, TaskVariable variable, String message)
    {
        super(task, message);
        this.variable = variable;
    }

    /**
     * Get the argument whose value could not be converted.
     * @return The task variable.
     */
    public TaskVariable getVariable()
    {
        return variable;
    }

    /**
     * The value of an argument is the same on every attempt.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        return false;
    }
}

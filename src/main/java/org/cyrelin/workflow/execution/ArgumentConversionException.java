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

    /**
     * No cause is kept, so the message alone must name the value and the type it could not be
     * converted to.
     */
    public ArgumentConversionException(Task task, TaskVariable variable, String message)
    {
        super(task, message);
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

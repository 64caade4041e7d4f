package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.MissingVariableException;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;

/**
 * Thrown when the value of an argument, input or output of a task cannot be expanded
 * to its final value because it refers to a variable that is not defined.
 */
public class ExpressionExpansionException extends ExecutionException
{
    private static final long serialVersionUID = 2119842650938150126L;

    /**
     * @param task The task owning the variable.
     * @param variable The argument, input or output that could not be expanded.
     * @param message The description of the problem.
     * @param cause The exception naming the undefined variable.
     */
    public ExpressionExpansionException(Task task, TaskVariable variable, String message,
                                        MissingVariableException cause)
    {
        // The signature only takes a MissingVariableException as cause, so the undefined
        // variable's name can be read through getCause().
        super(task, message, cause);
    }

    /**
     * The variables available to a task are the same on every attempt.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        return false;
    }
}

package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.Descriptor;

/**
 * Thrown when a command line or an expression refers to a variable that the task
 * does not have: an argument, input or output that is not declared, a required one
 * that has not been defined, or an environment variable that does not exist.
 */
public class UndefinedTaskVariableException extends ExecutionException
{
    /**
     * Kept fixed so that serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 5466962180239622081L;

    /**
     * @param task The task whose variable is undefined.
     * @param message The description of the problem.
     * @param descriptor The descriptor of the variable, or null if it is not declared.
     */
    public UndefinedTaskVariableException(Task task, String message, Descriptor descriptor)
    {
        super(task, message);
    }

    /**
     * The variables of a task do not change between attempts.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        // A retry would check the same reference against the same task definition and fail again.
        return false;
    }
}

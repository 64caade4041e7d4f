package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when a task turns out to be set up wrongly at run time, for example when
 * a required property has not been given or a bean cannot be created for it.
 * Running the task again cannot mend this, so it is never retried.
 */
public class ConfigurationErrorException extends ExecutionException
{
    private static final long serialVersionUID = -3365087046421839367L;

    /**
     * With no cause, the message alone has to name the missing or wrong setting.
     */
    public ConfigurationErrorException(Task task, String message)
    {
        super(task, message);
    }

    /**
     * Keeps the underlying failure, such as the error from creating a bean, as the cause.
     */
    public ConfigurationErrorException(Task task, String message, Throwable cause)
    {
        super(task, message, cause);
    }

    /**
     * A configuration error stays the same however often the task is run.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        return false;
    }
}

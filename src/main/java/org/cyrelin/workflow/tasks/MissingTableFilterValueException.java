package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Raised by a table loop when a row has no cell in the column that one of its filters tests.
 */
public class MissingTableFilterValueException extends MissingTableValueException
{
    private static final long serialVersionUID = 1417583358402950877L;

    /**
     * @param task The table loop task.
     * @param column The 1-based number of the column the filter tests.
     * @param message A description of the problem.
     */
    public MissingTableFilterValueException(Task task, Integer column, String message)
    {
        // canRetry is inherited and returns false, so a row too short for a filter is never
        // retried either.
        super(task, column, message);
    }
}

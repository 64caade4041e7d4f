package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Raised by a table loop when a row has no value in a column that a required variable is taken
 * from, either because the cell is empty or because the row is too short.
 */
public class MissingTableValueException extends ExecutionException
{
    private static final long serialVersionUID = -2038746470235196921L;

    /**
     * @param task The table loop task.
     * @param column The 1-based number of the column concerned. May be null if it is not known.
     * @param message A description of the problem.
     */
    public MissingTableValueException(Task task, Integer column, String message)
    {
        super(task, message);
    }

    /**
     * A missing value stays missing however often the task is run on the same table.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        // MissingTableFilterValueException does not override this, so it holds for filter failures
        // too.
        return false;
    }
}

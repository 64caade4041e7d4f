package org.cyrelin.workflow.tasks;

import java.util.List;

import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Raised by a table loop when a column that its variables or filters need is not in the table.
 */
public class MissingTableColumnException extends ExecutionException
{
    /**
     * Serialised with the exception, so changing it breaks reading exceptions written by other
     * builds of this class.
     */
    private static final long serialVersionUID = 3562214797806524417L;

    /**
     * @param task The table loop task.
     * @param message A description of the problem.
     */
    public MissingTableColumnException(Task task, String message)
    {
        super(task, message);
    }

    /**
     * @param task The table loop task.
     * @param message A description of the problem.
     * @param errors One line for each missing column. They are added to the message, one to a
     * line.
     */
    public MissingTableColumnException(Task task, String message, List<String> errors)
    {
        // With message "There are missing columns in /t.csv" and errors ["a", "b"], the result has
        // three lines. An empty list still adds a trailing line separator.
        super(task, message + System.lineSeparator() + String.join(System.lineSeparator(), errors));
    }

    /**
     * A missing column stays missing however often the task is run on the same table.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        return false;
    }
}

package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;

/**
 * Thrown when the file pattern of an input or output that takes a single file matches
 * more than one file, which points to a mistake in the pattern.
 */
public class MultipleFileMatchException extends ExecutionException
{
    private static final long serialVersionUID = 1649313316930719290L;

    public MultipleFileMatchException(Task task, TaskVariable variable, String message)
    {
        super(task, message);
    }

    /**
     * A pattern matching too many files is a mistake in the pipeline.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        // The pattern is the same on a rerun, so the answer is false whatever the task, variable
        // or message.
        return false;
    }
}

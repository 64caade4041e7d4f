package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyrelin.workflow.xml2.pipeline.TaskContainer;

/**
 * Thrown to report that several tasks of a container have failed. Each failure is kept,
 * and the first one is also the cause of this exception.
 */
public class CollectiveExecutionException extends ExecutionException
{
    private static final long serialVersionUID = 8016585419325553468L;

    /** The individual failures, in the order they were given. */
    private final List<Throwable> failures;

    /**
     * @param container The container whose tasks failed.
     * @param message The description of the problem.
     * @param failures The failures of the individual tasks.
     */
    public CollectiveExecutionException(TaskContainer container, String message, List<Throwable> failures)
    {
        // An empty list gives no cause; otherwise the first failure is the cause, so stack traces
        // show it while the others are only reachable through getFailures().
        super(container, message, failures.isEmpty() ? null : failures.get(0));
        // Copied, so later changes to the caller's list do not change what is reported.
        this.failures = new ArrayList<Throwable>(failures);
    }

    /**
     * Get the individual failures.
     * @return An unmodifiable list of the failures.
     */
    public List<Throwable> getFailures()
    {
        return Collections.unmodifiableList(failures);
    }

    /**
     * The message is followed by the message of every individual failure, one per line.
     */
    @Override
    public String getMessage()
    {
        StringBuilder message = new StringBuilder(super.getMessage());
        for (Throwable t : failures)
        {
            // A failure with no message adds the line "null".
            message.append('\n').append(t.getMessage());
        }
        return message.toString();
    }

    /**
     * Each of the failed tasks has had its own attempts.
     * @return false.
     */
    @Override
    public boolean canRetry()
    {
        return false;
    }
}

package org.cyrelin.workflow.execution;

/**
 * The stages in the life of a task monitor or monitor set. A monitor only ever moves
 * forward through these, in the order they are declared:
 * <ol>
 * <li>{@link #NEW} when created;</li>
 * <li>{@link #READY} once set up for its task and configuration;</li>
 * <li>{@link #PREPARED} when handed to a thread to be run;</li>
 * <li>{@link #RUNNING} while its job executes;</li>
 * <li>{@link #COMPLETE} when the job has ended, successfully or not;</li>
 * <li>{@link #FINALISED} once cleaned up and reported, after which nothing more happens.</li>
 * </ol>
 */
public enum ExecutionStatus
{
    /**
     * Ranks equal the declaration position; isFinished() compares ranks, so a new stage needs a
     * rank that keeps them rising in stage order.
     */
    NEW(0),
    READY(1),
    PREPARED(2),
    RUNNING(3),
    COMPLETE(4),
    FINALISED(5);

    /** The rank of the status; later stages have higher values. */
    final int order;

    private ExecutionStatus(int order)
    {
        this.order = order;
    }

    /**
     * Whether the job has ended.
     * @return true for {@link #COMPLETE} and {@link #FINALISED}.
     */
    public boolean isFinished()
    {
        // A rank comparison, so any stage ranked 4 or higher counts as finished.
        return order >= COMPLETE.order;
    }
}

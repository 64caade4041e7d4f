package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.TaskMonitor;

/**
 * Class that enables task controller methods to be executed, both internally
 * but also allowing other classes in the tasks package to perform the actions.
 */
public interface TaskController
{
    void completeConfiguration( TaskMonitor taskMonitor );

    /**
     * The two before-methods return a boolean and may throw any Throwable. afterExecution throws
     * nothing checked.
     */
    boolean beforeExecution( TaskMonitor taskMonitor )
            throws Throwable;

    boolean beforeTaskExecution( TaskMonitor taskMonitor )
            throws Throwable;

    void afterExecution( TaskMonitor taskMonitor );
}

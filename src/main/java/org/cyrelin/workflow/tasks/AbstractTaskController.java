package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for task controllers. Every method does nothing and lets the task run, so subclasses
 * override only the steps they take part in.
 */
public abstract class AbstractTaskController implements TaskController
{
    /** Logger for this class and subclasses, named after the concrete class. */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Protected, as only subclasses can be created. Nothing needs setting up, since every method
     * is a no-op or returns true.
     */
    protected AbstractTaskController()
    {
    }

    /**
     * Does nothing by default.
     */
    @Override
    public void completeConfiguration(TaskMonitor taskMonitor)
    {
    }

    /**
     * Lets the task run by default.
     * @return True.
     */
    @Override
    public boolean beforeExecution(TaskMonitor taskMonitor)
            throws Throwable
    {
        return true;
    }

    /**
     * Lets the task run by default.
     * @return True.
     */
    @Override
    public boolean beforeTaskExecution(TaskMonitor taskMonitor)
            throws Throwable
    {
        return true;
    }

    /**
     * Does nothing by default.
     */
    @Override
    public void afterExecution(TaskMonitor taskMonitor)
    {
    }
}

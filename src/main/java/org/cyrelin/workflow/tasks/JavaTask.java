package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.TaskMonitor;

/**
 * A task implemented by a Java class that runs inside the pipeline's own process.
 * <p>
 * A new instance is created for every task monitor. Before {@link #prepare(TaskMonitor)} is
 * called, the instance is given the pipeline task through a <code>task</code> property and the
 * pipeline configuration through a <code>configuration</code> property, if it has setters for
 * them. Once the inputs and outputs are known, every argument, input (<code>File[]</code>) and
 * output (<code>File[]</code>) is set as the bean property of the same name. Then
 * {@link #execute(TaskMonitor)} does the work.
 * </p>
 * <p>
 * A task can also implement {@link InputChecking} or {@link OutputChecking} to judge its own
 * inputs or outputs.
 * </p>
 */
public interface JavaTask
{
    /**
     * Prepares the task when its monitor is configured, before its inputs and outputs are
     * worked out.
     * @param taskMonitor The monitor of the task.
     * @throws Exception If the task cannot be prepared.
     */
    void prepare(TaskMonitor taskMonitor)
            throws Exception;

    /**
     * Does the work of the task.
     * @param taskMonitor The monitor of the task.
     * @throws Throwable If the task fails.
     */
    void execute(TaskMonitor taskMonitor)
            throws Throwable;
}

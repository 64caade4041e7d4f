package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoaderListener;
import org.cyrelin.workflow.notification.NotificationListener;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * The back end that executes pipeline tasks. It creates a monitor for each task,
 * runs the monitors and tells its listeners about the progress of the pipeline.
 * The runner of the run's mode is the Spring bean {@code taskRunner}.
 */
public interface TaskRunner extends NotificationListener, PipelineLoaderListener
{
    /**
     * Create a monitor for the given task, ready to be executed.
     * @param pipelineConfig The configuration to run the task with. The monitor gets its own copy.
     * @param task The task to run.
     * @return A monitor for the task, in the {@link ExecutionStatus#READY} state.
     * @throws ExecutionException If the monitor cannot be set up for the task.
     */
    TaskMonitor prepareTask(PipelineConfig pipelineConfig, Task task) throws ExecutionException;

    /**
     * Create a monitor for the given task and execute it, unless its outputs are already there.
     * @param pipelineConfig The configuration to run the task with.
     * @param task The task to run.
     * @return The monitor of the task.
     * @throws ExecutionException If the monitor cannot be set up or started.
     */
    TaskMonitor runTask(PipelineConfig pipelineConfig, Task task) throws ExecutionException;

    /**
     * Start the execution of a monitor in the background. A monitor that is not in the
     * {@link ExecutionStatus#READY} state has been started already and is left alone.
     * @param monitor The monitor to execute.
     * @throws ExecutionException If the monitor cannot be started.
     */
    void execute(TaskMonitor monitor) throws ExecutionException;

    /**
     * Block until no task started by this runner is still running.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    void waitForAllTasksToFinish() throws InterruptedException;
}

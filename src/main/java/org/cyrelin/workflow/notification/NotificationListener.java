package org.cyrelin.workflow.notification;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;

/**
 * Interface for objects that want to be told about the progress of a pipeline run:
 * when it starts, each time one of its task monitors has finished, and when the
 * whole pipeline has completed.
 * <p>
 * Listeners are called in turn by the task runner. A listener should not throw;
 * anything it does throw is logged and the remaining listeners are still called.
 * </p>
 */
public interface NotificationListener
{
    /**
     * Called before any task of the pipeline is run.
     *
     * @param config The pipeline configuration of the run.
     */
    void pipelineStarting(PipelineConfig config);

    /**
     * Called when a task monitor has been finalised. May be called from several
     * threads at once.
     *
     * @param monitor The monitor of the task that has finished.
     */
    void taskCompleted(TaskMonitor monitor);

    /**
     * Called once the pipeline has finished, successfully or not.
     *
     * @param config The pipeline configuration of the run.
     * @param pipelineSuccessful Whether the pipeline as a whole succeeded.
     */
    void pipelineCompleted(PipelineConfig config, boolean pipelineSuccessful);
}

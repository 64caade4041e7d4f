package org.cyrelin.workflow.tasks;

import java.net.URI;
import java.util.Map;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.InnerPipeline;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.springframework.beans.factory.ObjectFactory;

/**
 * Task that runs the pipeline of an {@link InnerPipeline} as a single task of the outer pipeline.
 * <p>
 * The inner pipeline is the one read and checked from the file named by the task's
 * <code>configuration</code> when the outer pipeline was loaded, and kept with the task's
 * {@linkplain InnerPipeline#getValidatedPipelines() validated pipelines}. Its tasks run with a
 * clone of the task's configuration on which the inner pipeline is the current pipeline
 * definition, so they see every variable of the outer pipeline and of the task, and the inner
 * pipeline's own variables take precedence over those of the pipelines around it.
 * </p>
 * <p>
 * The monitor set factory is injected by name (<code>monitorSetFactory</code>).
 * </p>
 */
public class InnerPipelineTask extends AbstractJavaTask
{
    /** Creates a new, prototype {@link MonitorSet} for the tasks of the inner pipeline. */
    protected ObjectFactory<?> monitorSetFactory;

    /**
     * Sets the factory that creates the monitor set for the tasks of the inner pipeline.
     * @param monitorSetFactory The factory of {@link MonitorSet} objects.
     */
    public void setMonitorSetFactory(ObjectFactory<?> monitorSetFactory)
    {
        this.monitorSetFactory = monitorSetFactory;
    }

    /**
     * {@inheritDoc}
     * <p>Runs the tasks of the inner pipeline as one monitor set and waits for them to finish.</p>
     */
    @Override
    public void execute(TaskMonitor taskMonitor)
            throws Throwable
    {
        Pipeline pipeline = findPipeline();

        // Cloned so that pushing the inner definition leaves the outer configuration, which other
        // tasks use, unchanged.
        PipelineConfig innerConfig = configuration.clone();
        innerConfig.pushPipelineDefinition(pipeline);

        MonitorSet set = (MonitorSet) monitorSetFactory.getObject();
        // For example "MonitorSet wrap inner", from the task name and the inner pipeline's name.
        set.setName("MonitorSet " + task.getName() + " " + pipeline.getName());
        set.afterCreation(innerConfig, pipeline);

        logger.debug("Task {} is running the inner pipeline {}.", task.getName(), pipeline.getName());

        // run starts the inner tasks and waitFor blocks until they finish, so the result checked
        // below is final.
        set.run();
        set.waitFor();

        if (!set.isSuccessful())
        {
            // The set's failure may be null, in which case the exception has no cause.
            throw new ExecutionException(task, "Task " + taskMonitor.getName() + " failed: the inner pipeline "
                                               + pipeline.getName() + " failed.", set.getFailure());
        }

        // The task counts as having done work only if some inner task did.
        taskMonitor.setAnyWorkDone(set.hasDoneAnyWork());
    }

    /**
     * Gets the inner pipeline checked for the task when the outer pipeline was loaded.
     * @return The inner pipeline.
     * @throws ConfigurationErrorException If the task does not have exactly one checked pipeline.
     */
    private Pipeline findPipeline()
            throws ConfigurationErrorException
    {
        InnerPipeline innerTask = (InnerPipeline) task;

        // Keyed by the URI of each checked pipeline file; exactly one entry is expected.
        Map<URI,Pipeline> validated = innerTask.getValidatedPipelines();
        switch (validated.size())
        {
            case 0:
                throw new ConfigurationErrorException(task, "The inner pipeline \"" + innerTask.getConfiguration()
                                                            + "\" has not been loaded and checked.");
            case 1:
                // The single pipeline is taken whatever its key.
                return validated.values().iterator().next();
            default:
                throw new ConfigurationErrorException(task, "The task has more than one inner pipeline: "
                                                            + validated.keySet());
        }
    }
}

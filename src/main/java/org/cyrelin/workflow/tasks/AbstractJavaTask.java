package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Java tasks. It keeps the pipeline task and configuration it is given and does
 * nothing when prepared, leaving subclasses to implement {@link #execute(TaskMonitor)}.
 */
public abstract class AbstractJavaTask implements JavaTask
{
    /** Logger for this class and subclasses, named after the concrete class. */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /** The task in the pipeline that this object runs. */
    protected Task task;

    /** The pipeline configuration the task runs with. */
    protected PipelineConfig configuration;

    /**
     * Sets the task in the pipeline that this object runs.
     * @param task The task.
     */
    public void setTask(Task task)
    {
        // Subclasses cast this field to their own task type (ForEach, LoopingTask, InnerPipeline),
        // so it has to hold a matching Task before execution.
        this.task = task;
    }

    /**
     * Sets the pipeline configuration the task runs with.
     * @param configuration The pipeline configuration.
     */
    public void setConfiguration(PipelineConfig configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Does nothing by default.
     */
    @Override
    public void prepare(TaskMonitor taskMonitor)
            throws Exception
    {
    }

    /**
     * Re-declared abstract so each concrete task supplies its own execute. Throwable lets a task
     * fail with any error.
     */
    @Override
    public abstract void execute(TaskMonitor taskMonitor)
            throws Throwable;
}

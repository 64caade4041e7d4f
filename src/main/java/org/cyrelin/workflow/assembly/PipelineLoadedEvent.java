package org.cyrelin.workflow.assembly;

import java.util.EventObject;

import org.cyrelin.workflow.PipelineConfig;

/**
 * Sent to {@link PipelineLoaderListener}s when a pipeline has been loaded and checked and is
 * ready to run.
 */
public class PipelineLoadedEvent extends EventObject
{
    private static final long serialVersionUID = -4571853380725521614L;

    /**
     * The configuration of the loaded pipeline.
     */
    private final transient PipelineConfig config;

    /**
     * True for the pipeline the run starts with, false for pipelines loaded later.
     */
    private final boolean initialPipeline;

    /**
     * @param source The object that loaded the pipeline.
     * @param config The configuration of the loaded pipeline.
     * @param initialPipeline True if this is the pipeline the run starts with, false if it is one
     * loaded later, such as an inner pipeline.
     */
    public PipelineLoadedEvent(Object source, PipelineConfig config, boolean initialPipeline)
    {
        // EventObject refuses a null source with an IllegalArgumentException, so an event always
        // names the loader that sent it.
        super(source);
        this.config = config;
        this.initialPipeline = initialPipeline;
    }

    /**
     * Get the configuration of the loaded pipeline.
     * @return The pipeline configuration.
     */
    public PipelineConfig getConfig()
    {
        // The configuration is transient, so an event that has been serialized and read back gives
        // null here.
        return config;
    }

    /**
     * Tells whether the loaded pipeline is the one the run starts with.
     * @return True for the initial pipeline, false for pipelines loaded later.
     */
    public boolean isInitialPipeline()
    {
        return initialPipeline;
    }
}

package org.cyrelin.workflow.assembly;

import java.util.EventListener;

/**
 * Implemented by objects that need to know when a pipeline has been loaded, for example to read
 * settings from its meta data before it runs.
 */
public interface PipelineLoaderListener extends EventListener
{
    /**
     * Called when a pipeline has been loaded and checked.
     * @param event The event, holding the pipeline's configuration.
     * @throws Exception If the listener cannot deal with the pipeline.
     */
    void pipelineLoaded(PipelineLoadedEvent event)
            throws Exception;
}

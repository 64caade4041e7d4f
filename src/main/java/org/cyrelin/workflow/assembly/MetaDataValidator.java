package org.cyrelin.workflow.assembly;

import org.cyrelin.workflow.PipelineConfig;

/**
 * Checks the meta data of a run against what its pipeline needs. A pipeline can name its own
 * validator with its <code>metaDataValidator</code> element; {@link DeclarativeMetaDataValidator}
 * checks against the pipeline's declared meta data structure.
 */
public interface MetaDataValidator
{
    /**
     * Validates the meta data of a pipeline configuration.
     * @param pipelineConfig The pipeline configuration holding the meta data and the pipeline
     * definition.
     * @param origin A descriptive object that indicates where the configuration came from, often
     * a {@link java.io.File}.
     * @throws MetaDataException If the meta data is not valid for the pipeline. It holds every
     * error found.
     */
    void validateMetaData(PipelineConfig pipelineConfig, Object origin)
            throws MetaDataException;
}

package org.cyrelin.workflow;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Gives the human readable name of the job that runs a task, as used for the names of scheduler
 * jobs, threads and job output files. A pipeline can name its own implementation with its
 * <code>namingService</code> element; otherwise {@link DefaultNamingService} is used.
 */
public interface NamingService
{
    /**
     * Work out the job name for a task.
     * @param config The pipeline configuration the task will run with.
     * @param task The task.
     * @return The name of the job.
     */
    String getJobName(PipelineConfig config, Task task);
}

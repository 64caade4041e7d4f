package org.cyrelin.workflow;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * The naming service used when a pipeline does not name one of its own.
 * <p>
 * The job name is the task's own <code>jobName</code> if it has one, otherwise the
 * <code>defaultJobName</code> of the pipeline the task belongs to. Either is expanded with the
 * task's configuration, so it can refer to variables such as <code>${task}</code>. Without
 * either, or if the expansion gives nothing, the job is named after the task.
 * </p>
 */
public class DefaultNamingService implements NamingService
{
    @Override
    public String getJobName(PipelineConfig config, Task task)
    {
        String pattern = task.getJobName();

        // A whitespace-only jobName counts as none, so the pipeline's default is tried instead.
        if (StringUtils.isBlank(pattern))
        {
            Pipeline pipeline = config.getCurrentPipelineDefinition();
            // This is null when no pipeline definition has been pushed, and the task name is then
            // used.
            if (pipeline != null)
            {
                pattern = pipeline.getDefaultJobName();
            }
        }

        if (StringUtils.isBlank(pattern))
        {
            return task.getName();
        }

        // A job name is only a label, so an undefined variable is warned about rather than
        // stopping the task.
        String name = config.formatString(pattern, MissingVariableBehaviour.WARNING);

        // The result is trimmed. If an undefined reference leaves only blanks, for example
        // "${prefix}" becomes "", the task name is used.
        return StringUtils.isBlank(name) ? task.getName() : name.trim();
    }
}

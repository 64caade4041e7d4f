package org.cyrelin.workflow.tracking.versions;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tracking.TaskDescriptorUsage;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ExpressionVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * An extractor of version information based on an expression, i.e. a {@link ExpressionVersion}.
 * <p>
 * This is the class for grabbing version information from an expression in the configuration of
 * a task from the pipeline.
 * </p>
 * <p>
 * The expression is expanded for each task using the configuration of each of its monitors,
 * or the fallback configuration if the task has not been run. For more information see the
 * documentation of the {@link Versions} class.
 * </p>
 *
 */
public class ExpressionExtractor extends VersionExtractor
{
    /**
     * Casts to ExpressionVersion and turns a wrong type into an IllegalArgumentException instead
     * of a ClassCastException.
     */
    @Override
    public Versions extractVersion(TaskDescriptorUsage taskUsage, ProgramVersion version, PipelineConfig fallbackConfig)
    {
        ExpressionVersion expressionVersion;
        try
        {
            expressionVersion = (ExpressionVersion) version;
        }
        catch(ClassCastException e)
        {
            throw new IllegalArgumentException("version must be an ExpressionVersion");
        }

        return doExtractVersion(taskUsage, expressionVersion, fallbackConfig);
    }

    private SimpleVersions doExtractVersion(TaskDescriptorUsage taskUsage, ExpressionVersion version, PipelineConfig fallbackConfig)
    {
        TaskDescriptor td = taskUsage.getDescriptor();
        SimpleVersions result = new SimpleVersions(version.getName());

        try
        {
            // The expression is expanded once per monitor, or once with the fallback config for a
            // task that never ran, so different configurations can give several versions.
            for (Map.Entry<Task, Collection<TaskMonitor>> mapEntry : taskUsage.getTaskMap().entrySet())
            {
                Task task = mapEntry.getKey();

                if (mapEntry.getValue().isEmpty())
                {
                    ContainerExtractor extractor = extractorFactory.forTask(task, fallbackConfig);
                    // Using false, even for a container, so the expression is expanded outside the container.
                    result.add(extractor.expandVersionExpression(version.getExpression(), false));
                }
                else
                {
                    for (TaskMonitor monitor : mapEntry.getValue())
                    {
                        ContainerExtractor extractor = extractorFactory.forTask(task, monitor.getConfiguration());
                        // Using false, even for a container, so the expression is expanded outside the container.
                        result.add(extractor.expandVersionExpression(version.getExpression(), false));
                    }
                }
            }
        }
        catch(ExecutionException e)
        {
            // One ExecutionException stops the remaining expansions. The versions gathered so far
            // are still returned.
            logger.error("Could not get version information for task type '{}'.", td.getName());
            logger.error( ClassUtils.getShortClassName(e.getClass()) + ": " + e.getMessage());
        }

        return result;
    }
}

/*
 * Handles tasks that run directly on the host, so argument values and files come back unchanged
 * and the command line is only trimmed of surrounding whitespace.
 */
package org.cyrelin.workflow.tracking.versions.container;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Extractor for tasks that do not use a container.
 *
 */
public class NoContainerExtractor extends ContainerExtractor
{
    public NoContainerExtractor() {}

    /**
     * Builds a ready extractor without going through the factory; setupFor still rejects a null
     * task or config.
     */
    public NoContainerExtractor(Task task, PipelineConfig config)
    {
        setupFor(task, config);
    }

    public boolean isRunInContainer()
    {
        return false;
    }

    public Object remappedArgument(Argument argument, Object value)
    {
        return value;
    }

    public File remappedFile(File file)
    {
        return file;
    }

    public String addContainerInstructions(String commandLine)
    {
        return StringUtils.trim(commandLine);
    }
}

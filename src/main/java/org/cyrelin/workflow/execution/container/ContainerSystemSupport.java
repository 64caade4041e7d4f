package org.cyrelin.workflow.execution.container;

import java.io.File;
import java.util.Comparator;

import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractorFactory;
import org.cyrelin.workflow.tracking.versions.container.ContainerSystemExtractor;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Container;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the support of tasks that run inside a container of a container system
 * such as Docker or Singularity.
 * <p>
 * The host's temporary directory and each of the container's path mappings are mounted
 * into the container, so every input, output, path argument and temporary file is given to
 * the program by its path inside the container. The shell script runs the task's command
 * line through the container system's executable, with the mounts and the image.
 * <p>
 * The mounts, the path remapping, the wrapping of the command line and the check of the image
 * are those of the task's container version extractor ({@link ContainerSystemExtractor}), so
 * that a program's version is taken exactly as the program is run.
 */
public abstract class ContainerSystemSupport extends NoContainerSupport
{
    /**
     * Orders host paths so that the most specific comes first: longer paths before shorter
     * ones, and paths of the same length in their natural order. A path is remapped by the
     * first host path in this order that it starts with, so "/data/run1" is remapped by a
     * mapping of "/data/run1" rather than by one of "/data".
     */
    public static final Comparator<String> PATH_MAP_COMPARATOR =
            Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder());

    /**
     * Gives the container version extractor for the task.
     */
    @Autowired
    protected ContainerExtractorFactory extractorFactory;

    /**
     * Holds the mounts of the task's container and does the remapping and the wrapping of
     * command lines.
     */
    protected ContainerSystemExtractor extractor;

    protected ContainerSystemSupport()
    {
    }

    /**
     * Also works out the container's mounts, with the task's configuration as it is now.
     */
    @Override
    protected void setupFor(ExternalTaskMonitor.Internals monitor,
                            Container container)
    {
        // The parent's setup comes first. The extractor is then chosen from the task and its
        // configuration as they are at this call. The cast holds only while the factory gives a
        // ContainerSystemExtractor for this container's system; otherwise it throws
        // ClassCastException.
        super.setupFor(monitor, container);
        // The factory picks the extractor of the container's system.
        extractor = (ContainerSystemExtractor) extractorFactory.forTask(monitor.getTask(), monitor.getConfiguration());
    }

    /**
     * What is checked depends on the extractor of the container's system, so this can pass without
     * looking at the image at all.
     */
    @Override
    public void checkContainerExists() throws MissingContainerException
    {
        extractor.checkContainerExists();
    }

    /**
     * A null array, for an input or output that has no files, stays null.
     */
    @Override
    public File[] remappedInputOutput(File[] filesInPipelinePath)
    {
        // Null stays null rather than becoming an empty array, just as the version without a
        // container returns its argument unchanged.
        if (filesInPipelinePath == null)
        {
            return null;
        }
        // A new array of the same length and order, one remapped file for each host file, so the
        // caller's array is left as it was.
        File[] remapped = new File[filesInPipelinePath.length];
        for (int i = 0; i < filesInPipelinePath.length; i++)
        {
            remapped[i] = extractor.remappedFile(filesInPipelinePath[i]);
        }
        return remapped;
    }

    /**
     * Only the values of arguments that are file system paths are remapped.
     */
    @Override
    public Object remappedArgument(Argument argument, Object pipelineValue)
    {
        return extractor.remappedArgument(argument, pipelineValue);
    }

    /**
     * The same remapping as for each element in remappedInputOutput.
     */
    @Override
    public File remappedFile(File fileInPipelinePath)
    {
        return extractor.remappedFile(fileInPipelinePath);
    }

    /**
     * Wraps the command line in the container system's command, which mounts the host paths
     * and runs the command line in the image.
     */
    @Override
    public String remapCommandLine(String commandLine)
    {
        return extractor.addContainerInstructions(commandLine);
    }
}

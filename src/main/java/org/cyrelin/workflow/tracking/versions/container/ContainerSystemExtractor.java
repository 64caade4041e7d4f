/*
 * Shared behaviour for extractors that run commands inside a container: when set up, it builds a
 * map from host paths to container paths and rewrites file-system arguments and files through it.
 * setupFor fills the map from the pipeline's temporary directory and the container's path
 * mappings. remappedArgument and remappedFile both go through mappingReplacement, which throws
 * until setupFor has run. Subclasses supply the existence check and the command-line wrapping,
 * reading the same mappings.
 */
package org.cyrelin.workflow.tracking.versions.container;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.container.ContainerSystemSettings;
import org.cyrelin.workflow.execution.container.ContainerSystemSupport;
import org.cyrelin.workflow.execution.container.MissingContainerException;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Container;
import org.cyrelin.workflow.xml2.pipeline.ContainerPathMapping;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extractor for the various systems for running task commands through a container.
 *
 */
public abstract class ContainerSystemExtractor extends ContainerExtractor
{
    @Autowired
    protected ContainerSystemSettings containerSettings;

    /**
     * setupFor sets the task's container and the path map, and subclasses read both when building
     * the command line.
     */
    protected Container container;

    protected Map<String,String> mappings;

    protected ContainerSystemExtractor() {}

    public boolean isRunInContainer()
    {
        return true;
    }

    /**
     * Check whether the container that this task wants to run in actually exists.
     * @throws MissingContainerException if the container cannot be found or accessed.
     */
    public abstract void checkContainerExists()
    throws MissingContainerException;

    /**
     * Set the task to work with while extracting the versions.
     * @param task the task that the command line is for.
     * @param config the pipeline configuration for the task..
     */
    @Override
    protected void setupFor(Task task, PipelineConfig config)
    {
        super.setupFor(task, config);

        this.container = task.getContainer();

        assert container != null : "Container cannot be null";

        // Keys are host paths and values are container paths. The comparator fixes the order in
        // which mappingReplacement tries prefixes, and a later mapping whose key is equal to an
        // earlier one under it replaces that entry.
        this.mappings = new TreeMap<>(ContainerSystemSupport.PATH_MAP_COMPARATOR);
        // The temporary directory is mapped first, with backslashes turned into forward slashes,
        // onto the container temp path.
        mappings.put(config.getTemporaryDirectory().getAbsolutePath().replace('\\', '/'), getContainerTempPath());
        for (ContainerPathMapping mapping : container.getPathMappings())
        {
            String cp = mapping.getContainerPath();
            // An empty container path mounts the host path at the same location inside the
            // container.
            if (StringUtils.isEmpty(cp))
                cp = mapping.getHostPath();
            mappings.put(config.formatString(mapping.getHostPath()), config.formatString(cp));
        }
    }

    protected String getContainerTempPath()
    {
        String containerTemp = StringUtils.trimToNull(container.getContainerTemp());
        // A blank or missing container temp setting falls back to /tmp.
        return containerTemp == null ? "/tmp" : config.formatString(containerTemp);
    }

    public Object remappedArgument(Argument argument, Object value)
    {
        Object returnVal = value;

        if (value != null)
        {
            ArgumentDescriptor argumentDescriptor = argument.getDescriptor();

            // Only arguments whose descriptor marks them as file-system paths are rewritten; other
            // values pass through untouched.
            if (argumentDescriptor.isFileSystemPath())
            {
                if (value.getClass().isArray())
                {
                    Object[] values = (Object[]) value;
                    // The clone keeps the caller's array intact, and null elements stay null in
                    // the copy.
                    Object[] copy = values.clone();

                    for (int i = 0 ; i < values.length ; ++i)
                    {
                        Object opath = values[i];
                        if (opath != null)
                            copy[i] = mappingReplacement(opath.toString());
                    }

                    returnVal = copy;
                }
                else
                    returnVal = mappingReplacement(value.toString());
            }
        }

        return returnVal;
    }

    public File remappedFile(File file)
    {
        String path = file.getAbsolutePath();
        String remapped = mappingReplacement(path);
        // When no mapping applies, the same File instance comes back.
        return remapped.equals(path) ? file : new File(remapped);
    }

    private String mappingReplacement(String path)
    {
        if (mappings == null)
            throw new IllegalStateException("setupFor has not been called for this extractor.");

        // The first key, in comparator order, that is a plain string prefix of the path wins: with
        // /data/in mapped to /in, /data/in/x.bam becomes /in/x.bam, and an unmatched path is
        // returned as it is.
        for (String localPath : mappings.keySet())
        {
            if (path.startsWith(localPath))
            {
                String containerPath = mappings.get(localPath);
                return containerPath + path.substring(localPath.length());
            }
        }
        return path;
    }
}

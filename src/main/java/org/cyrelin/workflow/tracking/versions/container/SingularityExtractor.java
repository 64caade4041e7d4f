/*
 * Runs version commands through Singularity: it checks that the configured image file exists and
 * can be read, and prefixes the command with an exec call that binds each host path in the
 * mappings to its container path.
 */
package org.cyrelin.workflow.tracking.versions.container;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.container.MissingContainerException;

/**
 * Extracts the versions of applications using a Singularity container.
 *
 */
public class SingularityExtractor extends ContainerSystemExtractor
{
    @Override
    public void checkContainerExists()
    throws MissingContainerException
    {
        String imagePath = config.formatString(container.getImageInfo());
        File image = new File(imagePath);

        // Existence is checked before readability, so a missing image gets its own message.
        if (! image.exists())
            throw new MissingContainerException(imagePath, container.getSystem() + " container " + imagePath + " does not exist.");

        if (! image.canRead())
            throw new MissingContainerException(imagePath, "Cannot access " + container.getSystem() + " container " + imagePath);
    }

    public String addContainerInstructions(String commandLine)
    {
        //singularity exec --bind "/host/path":"/container/path" "singularity-image-name" command-line

        StringBuilder b = new StringBuilder(2000);

        // For one mapping from /data to /in and image img.sif, the result is the Singularity path,
        // then exec --bind "/data":"/in" "img.sif", then the trimmed command; the temp directory
        // mapping also appears as a bind.
        b.append(containerSettings.getSingularityPath());
        b.append(" exec ");

        for (Map.Entry<String,String> mapping : mappings.entrySet())
        {
            b.append("--bind \"");
            b.append(mapping.getKey());
            b.append("\":\"");
            b.append(mapping.getValue());
            b.append("\" ");
        }

        b.append('"');
        b.append(config.formatString(container.getImageInfo()));
        b.append("\" ");
        b.append(StringUtils.trim(commandLine));

        logger.debug("Command line remapped for Singularity becomes:\n{}", b);

        return b.toString();
    }
}

package org.cyrelin.workflow.tracking.versions.container;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.container.MissingContainerException;

/**
 * Extracts the versions of applications using a Docker container.
 *
 */
@SuppressWarnings("unused")
public class DockerExtractor extends ContainerSystemExtractor
{
    /**
     * Always succeeds, so a missing image only shows up when Docker itself runs.
     */
    @Override
    public void checkContainerExists()
    throws MissingContainerException
    {
        // No check is made for Docker containers.
    }

    /**
     * Each mapping becomes a -v bind, in mappings order. The paths and the image tag are
     * double-quoted. The trimmed command line is appended unquoted.
     */
    public String addContainerInstructions(String commandLine)
    {
        //sudo /usr/bin/docker run --rm -t --attach stdout --attach stderr -v "/host/path":"/container/path" "docker-image-name" command-line

        String imageTag = config.formatString(container.getImageInfo());

        StringBuilder b = new StringBuilder(2000);

        b.append("sudo ");
        b.append(containerSettings.getDockerPath());
        b.append(" run --rm -t --attach stdout --attach stderr ");

        for (Map.Entry<String,String> mapping : mappings.entrySet())
        {
            b.append("-v \"");
            b.append(mapping.getKey());
            b.append("\":\"");
            b.append(mapping.getValue());
            b.append("\" ");
        }

        b.append('"');
        b.append(imageTag);
        b.append("\" ");
        b.append(StringUtils.trim(commandLine));

        logger.debug("Command line remapped for Docker becomes:\n{}", b);

        return b.toString();
    }
}

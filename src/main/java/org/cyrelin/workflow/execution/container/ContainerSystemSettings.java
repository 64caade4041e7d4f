/*
 * Holds the executable paths for the singularity and docker container systems, which start as bare
 * command names and can be replaced by command line option values once the options are parsed.
 */
package org.cyrelin.workflow.execution.container;

import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.commandline.CommandLineOptionsListener;

public class ContainerSystemSettings implements CommandLineOptionsListener
{
    protected String singularityPath = "singularity";
    protected String dockerPath = "docker";

    @Override
    public void commandLineOptionsParsed(CommandLineOptions options)
    {
        // The current path is passed as the fallback, so a path keeps its earlier value when its
        // option is not given.
        singularityPath = options.getOptionValue("singularity", singularityPath);
        dockerPath = options.getOptionValue("docker", dockerPath);
    }

    public String getSingularityPath()
    {
        return singularityPath;
    }

    public String getDockerPath()
    {
        return dockerPath;
    }
}

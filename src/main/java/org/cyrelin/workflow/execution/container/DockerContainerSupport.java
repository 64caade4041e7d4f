package org.cyrelin.workflow.execution.container;

/**
 * Support for tasks that run in a Docker container. The task's shell script runs its command
 * line as
 * <pre>
 * sudo &lt;docker&gt; run --rm -t --attach stdout --attach stderr -v "/host/path":"/container/path" ... "image" command-line
 * </pre>
 * where {@code <docker>} is the Docker executable (the "docker" option), there is one
 * {@code -v} for the temporary directory and for each path mapping of the container, and the
 * image is the container's image tag. The image is not checked before the task runs, as
 * that could mean fetching it; a missing image makes the Docker command fail.
 * <p>
 * This is the Spring bean {@code dockerContainerSupport}, which must be of prototype scope.
 */
public class DockerContainerSupport extends ContainerSystemSupport
{
    /**
     * All behaviour is inherited. What makes this Docker is the extractor chosen in setupFor.
     */
    public DockerContainerSupport()
    {
    }
}

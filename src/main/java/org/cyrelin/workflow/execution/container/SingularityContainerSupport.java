package org.cyrelin.workflow.execution.container;

/**
 * Support for tasks that run in a Singularity container. The task's shell script runs its
 * command line as
 * <pre>
 * &lt;singularity&gt; exec --bind "/host/path":"/container/path" ... "image" command-line
 * </pre>
 * where {@code <singularity>} is the Singularity executable (the "singularity" option), there
 * is one {@code --bind} for the temporary directory and for each path mapping of the container,
 * and the image is the path of the container's image file. Before the task runs, the image
 * file must exist and be readable, or a {@link MissingContainerException} is thrown.
 * <p>
 * This is the Spring bean {@code singularityContainerSupport}, which must be of prototype scope.
 */
public class SingularityContainerSupport extends ContainerSystemSupport
{
    /**
     * All behaviour is inherited. What makes this Singularity is the extractor chosen in setupFor.
     */
    public SingularityContainerSupport()
    {
    }
}

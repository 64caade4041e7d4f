package org.cyrelin.workflow.execution.container;

/**
 * Thrown when the container image a task is to run in does not exist or cannot be accessed.
 */
public class MissingContainerException extends Exception
{
    /**
     * A fixed serial version keeps serialised instances readable while the class's fields stay the
     * same.
     */
    private static final long serialVersionUID = -4128410669391466416L;

    /**
     * @param containerImage The image, as named for the container system.
     * @param message The description of the problem.
     */
    public MissingContainerException(String containerImage, String message)
    {
        super(message);
    }
}

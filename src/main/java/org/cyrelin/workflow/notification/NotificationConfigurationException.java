package org.cyrelin.workflow.notification;

/**
 * Exception thrown when a notification listener cannot be configured from the
 * notification settings it has been given.
 */
public class NotificationConfigurationException extends Exception
{
    /**
     * The exception is Serializable, so a fixed serialVersionUID keeps serialised instances
     * readable as long as the class's fields stay compatible.
     */
    private static final long serialVersionUID = -4470716617462233155L;

    /**
     * Constructor with a message.
     *
     * @param message A description of the configuration problem.
     */
    public NotificationConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Constructor with a message and the exception that caused the problem.
     *
     * @param message A description of the configuration problem.
     * @param cause The underlying exception.
     */
    public NotificationConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

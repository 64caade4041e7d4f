package org.cyrelin.workflow.notifiers;

import org.cyrelin.workflow.notification.NotificationConfigurationException;
import org.cyrelin.workflow.notification.NotificationListenerReceiver;
import org.cyrelin.workflow.xml2.metadata.Notification;

/**
 * Base class for notification listeners configured from the meta data. It holds the
 * settings common to every kind of notification: whether to notify when the pipeline
 * succeeds and whether to notify when it fails.
 */
public abstract class AbstractNotificationListener implements NotificationListenerReceiver
{
    /**
     * Whether to notify when the pipeline has run successfully.
     */
    protected boolean notifyOnSuccess;

    /**
     * Whether to notify when the pipeline has failed.
     */
    protected boolean notifyOnFailure;

    /**
     * Take the success and failure flags from the notification. Subclasses that
     * read more settings should call this first.
     *
     * @param notification The notification element from the meta data.
     *
     * @throws NotificationConfigurationException if the settings cannot be used.
     */
    @Override
    public void configure(Notification notification) throws NotificationConfigurationException
    {
        // Both flags are overwritten on every call, so configuring the same instance again
        // replaces the earlier settings rather than combining with them.
        notifyOnSuccess = notification.isSuccess();
        notifyOnFailure = notification.isFailure();
    }

    /**
     * Test whether a notification is wanted for the outcome of the pipeline.
     *
     * @param pipelineSuccessful Whether the pipeline succeeded.
     *
     * @return true if this listener is set to notify on success and the pipeline
     * succeeded, or set to notify on failure and the pipeline failed.
     */
    protected boolean needToDoAnything(boolean pipelineSuccessful)
    {
        // Only the flag for the actual outcome counts. With both flags false this listener never
        // reports; with both true it reports on every run.
        return pipelineSuccessful ? notifyOnSuccess : notifyOnFailure;
    }
}

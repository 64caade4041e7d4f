package org.cyrelin.workflow.notification;

import org.cyrelin.workflow.xml2.metadata.Notification;

/**
 * A notification listener that is set up from a <code>notification</code> element of the
 * pipeline meta data.
 * <p>
 * Implementations are fetched from the application context under the bean name made of the
 * notification's type followed by "NotificationBean" (for example "emailNotificationBean"),
 * so they should be prototype beans: each one is configured from a single notification.
 * </p>
 */
public interface NotificationListenerReceiver extends NotificationListener
{
    /**
     * Configure this listener from the notification settings in the meta data.
     *
     * @param notification The notification element to take the settings from.
     *
     * @throws NotificationConfigurationException if the settings cannot be used. The
     * listener is then left out of the run.
     */
    void configure(Notification notification) throws NotificationConfigurationException;
}

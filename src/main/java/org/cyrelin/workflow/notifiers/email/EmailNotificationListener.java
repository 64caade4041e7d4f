/*
 * Gathers the outcome of every task in a pipeline run and, when the run ends, emails a plain-text
 * summary to the configured addresses. configure reads recipient and subject elements from the
 * notification configuration. pipelineStarting empties the per-run lists, and taskCompleted files
 * each finished monitor as a success or a failure. pipelineCompleted then writes a body listing
 * failed and successful job names, each sorted with a Collator, works out the subject and sends
 * the message through the injected JavaMailSender. configure must run before pipelineCompleted,
 * because needToDoAnything reads recipients.
 */
package org.cyrelin.workflow.notifiers.email;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.notification.NotificationConfigurationException;
import org.cyrelin.workflow.notifiers.AbstractNotificationListener;
import org.cyrelin.workflow.xml2.metadata.Notification;
import org.springframework.mail.javamail.JavaMailSender;
import org.w3c.dom.Element;

public class EmailNotificationListener
    extends AbstractNotificationListener
{
    public static final String RECIPIENT_KEY = "recipient";
    public static final String SUBJECT_KEY = "subject";

    protected Log logger = LogFactory.getLog(EmailNotificationListener.class);

    protected JavaMailSender emailSender;

    /**
     * Filled by taskCompleted during a run and emptied by pipelineStarting; the capacity of 100
     * only presizes the list and is no limit.
     */
    private List<TaskMonitor> successfulMonitors = new ArrayList<TaskMonitor>(100);
    private List<TaskMonitor> failedMonitors = new ArrayList<TaskMonitor>(100);

    /**
     * Rebuilt on each configure call and null before the first one.
     */
    protected List<Address> recipients;
    protected String subject;

    public void setEmailSender(JavaMailSender emailSender)
    {
        this.emailSender = emailSender;
    }

    @Override
    public void configure(Notification config)
        throws NotificationConfigurationException
    {
        super.configure(config);

        // Reset so that a subject from an earlier configure call does not survive a configuration
        // that has none.
        subject = null;

        recipients = new ArrayList<Address>(config.getConfigurationElements().size());
        for (Element e : config.getConfigurationElements())
        {
            if (RECIPIENT_KEY.equals(e.getNodeName()))
            {
                try
                {
                    // A malformed address is logged and skipped while the loop carries on, so with
                    // two recipient elements of which one is invalid, mail goes to one address.
                    InternetAddress address = new InternetAddress(e.getTextContent());
                    recipients.add(address);
                }
                catch (AddressException ae)
                {
                    logger.error("The email address '" + ae.getRef() + "' is not valid.");
                }
            }
            if (SUBJECT_KEY.equals(e.getNodeName()))
            {
                if (subject != null)
                    logger.warn("Have more than one subject configured.");
                // When several subject elements exist, the last one wins. trimToNull turns a blank
                // subject into null, which selects the default subject later.
                subject = StringUtils.trimToNull(e.getTextContent());
            }
        }
    }

    @Override
    public void pipelineStarting(PipelineConfig config)
    {
        // Clearing here keeps a listener that is reused across runs from reporting tasks of an
        // earlier run.
        successfulMonitors.clear();
        failedMonitors.clear();
    }

    @Override
    public synchronized void taskCompleted(TaskMonitor monitor)
    {
        if (monitor.isSuccessful())
        {
            successfulMonitors.add(monitor);
        }
        else
        {
            failedMonitors.add(monitor);
        }
    }

    @Override
    protected boolean needToDoAnything(boolean pipelineSuccessful)
    {
        // With no valid recipients nothing is sent, whatever the superclass decides.
        return super.needToDoAnything(pipelineSuccessful) && !recipients.isEmpty();
    }

    @Override
    public void pipelineCompleted(PipelineConfig config,
	      				 		  boolean        pipelineSuccessful)
    {
        if (!needToDoAnything(pipelineSuccessful))
            return;

        StringWriter swriter = new StringWriter();
        PrintWriter writer = new PrintWriter(swriter);

        writer.println("Execution of pipeline " +
                        config.getPipelineDefinition().getName() +
                        " completed.");
        writer.println();

        writer.println(config.getPipelineDefinition().getDescription());
        writer.println();

        if (pipelineSuccessful)
        {
        	writer.println("The pipeline ran successfully.");
        }
        else
        {
        	writer.println("The pipeline failed.");
        }

        Comparator<TaskMonitor> jobNameComparator = new TaskMonitorJobNameComparator();

        // Gives "1 failed job" for one failure but "0 failed jobs" or "3 failed jobs" otherwise.
        String plural = (failedMonitors.size() == 1 ? "" : "s");
        writer.println();
        writer.println(failedMonitors.size() + " failed job" + plural);
        writer.println();

        // Sorts the field list in place, so the stored order changes as well.
        Collections.sort(failedMonitors, jobNameComparator);
        for (TaskMonitor monitor : failedMonitors)
        {
            writer.println(monitor.getJobName());
        }

        plural = (successfulMonitors.size() == 1 ? "" : "s");
        writer.println();
        writer.println(successfulMonitors.size() + " successful job" + plural);
        writer.println();

        Collections.sort(successfulMonitors, jobNameComparator);
        for (TaskMonitor monitor : successfulMonitors)
        {
            writer.println(monitor.getJobName());
        }

        // Closing flushes the PrintWriter into swriter before its text is taken for the message
        // body.
        writer.close();

        String pipelineName = config.getPipelineDefinition().getName();
        String actualSubject;
        if (subject != null)
        {
            // A configured subject is a MessageFormat pattern where {0} is the pipeline name, so
            // "{0} done" becomes "align done"; a literal apostrophe has to be written as two. A
            // subject that is no valid pattern is used as it is.
            try
            {
                actualSubject = MessageFormat.format(subject, pipelineName);
            }
            catch (IllegalArgumentException e)
            {
                logger.warn("The e-mail subject \"" + subject + "\" is not a valid pattern:", e);
                actualSubject = subject;
            }
        }
        else
        {
            // For a failed pipeline named align this yields "align failed.".
            actualSubject = pipelineName + (pipelineSuccessful ? " completed." : " failed." );
        }

        // Any exception while building or sending the message is logged and swallowed, so a mail
        // problem does not leave pipelineCompleted by an exception.
        try
        {
            Address[] addresses = new Address[recipients.size()];
            recipients.toArray(addresses);

            MimeMessage message = emailSender.createMimeMessage();
            message.addRecipients(MimeMessage.RecipientType.TO, addresses);
            message.setSubject(actualSubject);
            message.setText(swriter.toString());
            emailSender.send(message);
        }
        catch (Exception e)
        {
            logger.error("Failed to send email notification:", e);
        }
    }

    static private class TaskMonitorJobNameComparator
    	implements Comparator<TaskMonitor>
    {
        /**
         * The Collator for the default locale orders job names by that locale's rules rather than
         * by raw character codes.
         */
        private Comparator<Object> nameComparator = Collator.getInstance();

        @Override
        public int compare(TaskMonitor tm1, TaskMonitor tm2)
		{
			return nameComparator.compare(tm1.getJobName(), tm2.getJobName());
		}
    }
}

package org.cyrelin.workflow.notifiers.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineRuns;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs the local example with e-mail notifications in its meta data, the mail server being a
 * GreenMail SMTP server on a free port of this machine. The program is pointed at it through
 * the environment (WORKFLOW_MAIL_PORT stands for the setting workflow.mail.port); the host is
 * left at its default, this machine.
 */
public class EmailNotificationRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail greenMail;

    private File dir;

    @Before
    public void setUp() throws Exception
    {
        // A dynamic port lets the server take any free port. run passes the port to the program
        // through the environment.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        dir = PipelineRuns.copy("examples/local", tmp.newFolder("run"));
        // Results of an earlier run of the example would make its tasks up to date.
        FileUtils.deleteDirectory(new File(dir, "results"));
    }

    @After
    public void tearDown()
    {
        // The server is stopped after every test, including failed ones, so it does not stay
        // running into the next test.
        greenMail.stop();
    }

    /**
     * Puts the notifications into the example's meta data, before its variables.
     */
    private void addNotifications(String notifications) throws Exception
    {
        File metaData = new File(dir, "metadata.xml");
        String text = FileUtils.readFileToString(metaData, StandardCharsets.UTF_8);
        // Every "<variables>" is replaced. Nothing checks that one is there; if it is missing, no
        // notification is added and the message counts fail.
        text = text.replace("<variables>", "<notifications>" + notifications + "</notifications>\n    <variables>");
        FileUtils.writeStringToFile(metaData, text, StandardCharsets.UTF_8);
    }

    private PipelineRuns.Result run() throws Exception
    {
        Map<String, String> environment =
                Collections.singletonMap("WORKFLOW_MAIL_PORT", String.valueOf(greenMail.getSmtp().getPort()));
        return PipelineRuns.run(dir, environment, "metadata.xml");
    }

    private static String[] to(Message message) throws Exception
    {
        Address[] addresses = message.getRecipients(Message.RecipientType.TO);
        String[] result = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++)
        {
            // Addresses are compared by their string form, in header order.
            result[i] = addresses[i].toString();
        }
        return result;
    }

    private static String body(Message message)
    {
        // SMTP carries CRLF line ends, so they are turned into \n to match the expected texts.
        return GreenMailUtil.getBody(message).replace("\r\n", "\n");
    }

    /**
     * After a successful run the notification that asks for it is sent once to each of its
     * valid recipients (an invalid one is skipped) with the configured subject, in which {0} is
     * the pipeline's name; the body lists the three jobs as successful. A notification for
     * failures only sends nothing.
     */
    @Test
    public void successfulRunIsReported() throws Exception
    {
        addNotifications("<notification type=\"email\">"
                         + "<recipient>alice@example.org</recipient>"
                         + "<recipient>not an address</recipient>"
                         + "<recipient>bob@example.org</recipient>"
                         + "<subject>Run of {0} is over</subject>"
                         + "</notification>"
                         + "<notification type=\"email\" success=\"false\">"
                         + "<recipient>carol@example.org</recipient>"
                         + "</notification>");

        PipelineRuns.Result result = run();
        assertEquals(result.toString(), 0, result.exitCode);

        MimeMessage[] messages = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so one message to alice and bob gives 2. The
        // notification for failures only adds none.
        assertEquals(result.toString(), 2, messages.length);
        for (MimeMessage message : messages)
        {
            // Each copy's To header names both valid recipients, and the invalid address is left
            // out.
            assertArrayEquals(new String[] { "alice@example.org", "bob@example.org" }, to(message));
            assertEquals("Run of wordCount is over", message.getSubject());
            // The jobs are listed by name (count, split, top), not in run order. With no failed
            // jobs, the heading is followed by two blank lines.
            assertEquals("Execution of pipeline wordCount completed.\n"
                         + "\n"
                         + "Counts the words of a text and lists the most frequent ones.\n"
                         + "\n"
                         + "The pipeline ran successfully.\n"
                         + "\n"
                         + "0 failed jobs\n"
                         + "\n"
                         + "\n"
                         + "3 successful jobs\n"
                         + "\n"
                         + "count\n"
                         + "split\n"
                         + "top",
                         body(message));
        }
    }

    /**
     * After a failed run (the count task exits with an error) the notification for failures is
     * sent with the default subject, and the body lists the failed jobs (count, and top, which
     * depends on it) and the successful one. A
     * notification for successes only, and one whose only recipient is not a valid address,
     * send nothing: the latter does not even try.
     */
    @Test
    public void failedRunIsReported() throws Exception
    {
        File countWords = new File(dir, "tasks/count-words.xml");
        String definition = FileUtils.readFileToString(countWords, StandardCharsets.UTF_8);
        // replaceFirst takes a regular expression. ".*" does not cross line ends, so this only
        // matches an executable element written on one line.
        definition = definition.replaceFirst("<executable>.*</executable>", "<executable>exit 3</executable>");
        FileUtils.writeStringToFile(countWords, definition, StandardCharsets.UTF_8);

        addNotifications("<notification type=\"email\" success=\"false\">"
                         + "<recipient>carol@example.org</recipient>"
                         + "</notification>"
                         + "<notification type=\"email\" failure=\"false\">"
                         + "<recipient>dave@example.org</recipient>"
                         + "</notification>"
                         + "<notification type=\"email\">"
                         + "<recipient>not an address</recipient>"
                         + "</notification>");

        PipelineRuns.Result result = run();
        // A failed run exits with code 1.
        assertEquals(result.toString(), 1, result.exitCode);

        MimeMessage[] messages = greenMail.getReceivedMessages();
        // Only carol's notification sends. dave's is for successes only, and the third one has no
        // valid recipient.
        assertEquals(result.toString(), 1, messages.length);
        MimeMessage message = messages[0];
        assertEquals(Arrays.asList("carol@example.org"), Arrays.asList(to(message)));
        // With no subject configured, the subject is the pipeline's name followed by " failed.".
        assertEquals("wordCount failed.", message.getSubject());
        assertEquals("Execution of pipeline wordCount completed.\n"
                     + "\n"
                     + "Counts the words of a text and lists the most frequent ones.\n"
                     + "\n"
                     + "The pipeline failed.\n"
                     + "\n"
                     + "2 failed jobs\n"
                     + "\n"
                     + "count\n"
                     + "top\n"
                     + "\n"
                     + "1 successful job\n"
                     + "\n"
                     + "split",
                     body(message));

        // The invalid address is reported, but no sending is attempted, so no send failure is
        // logged.
        assertFalse(result.output, result.output.contains("Failed to send email notification"));
        assertTrue(result.output, result.output.contains("The email address 'not an address' is not valid."));
    }
}

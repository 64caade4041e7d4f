package org.cyrelin.workflow.tracking;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ProcessFailureException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.notification.NotificationListener;
import org.cyrelin.workflow.xml2.metadata.SummaryFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a summary of every job that did work during a pipeline run and, when the pipeline
 * has completed, writes them to the summary file named in the meta data.
 * <p>
 * The summary file starts with the outcome of the pipeline and the number of jobs that
 * succeeded and failed. Then come two sections: the failed jobs, each with the reason it
 * failed, and a tab separated table of all the jobs. The summary file's
 * <code>errorsOnly</code> flag leaves out the table, its <code>fullOnly</code> flag leaves
 * out the failed jobs section. Jobs are listed in order of name.
 * </p>
 * <p>
 * The register is a single bean shared by all task runners, and must be one of the runner's
 * configured notification listeners for the file to be written.
 * </p>
 */
public class JobTrackingRegister implements NotificationListener
{
    /**
     * Written in place of a value that is not known.
     */
    private static final String NO_VALUE = "-";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String TABLE_HEADER = StringUtils.join(new String[] {
            "Job name", "Task", "Job id", "Result", "Attempts", "Elapsed time",
            "Execution host", "CPU time (s)", "Memory used (KB)", "Start", "End" }, '\t');

    protected Logger logger = LoggerFactory.getLogger(JobTrackingRegister.class);

    /**
     * The summaries of the jobs that have done work, in the order they were registered.
     */
    private final List<JobSummary> summaries = new ArrayList<>();

    /**
     * Register a job that has done some work, creating its summary from the monitor.
     * The summary returned is the one kept, so the caller can add to it.
     *
     * @param monitor The task monitor of the job.
     *
     * @return The summary of the job.
     */
    public JobSummary registerJob(TaskMonitor monitor)
    {
        // The summary is created outside the lock; only adding it to the shared list is serialised
        // between task runners.
        JobSummary summary = monitor.createSummary();
        // Every use of summaries locks the list itself, because runners register concurrently with
        // the copy taken when writing.
        synchronized (summaries)
        {
            summaries.add(summary);
        }
        return summary;
    }

    /**
     * Clears the summaries of any earlier run.
     */
    @Override
    public void pipelineStarting(PipelineConfig config)
    {
        synchronized (summaries)
        {
            // Without this, a register reused for another run would also report the jobs of
            // earlier runs.
            summaries.clear();
        }
    }

    /**
     * Nothing is recorded here; a job appears in the summary only if the task runner calls
     * registerJob for it.
     */
    @Override
    public void taskCompleted(TaskMonitor monitor)
    {
        // Jobs are registered by the task runner as they finish their work.
    }

    /**
     * Writes the summary file, if the meta data names one. A problem writing the file is
     * logged.
     */
    @Override
    public void pipelineCompleted(PipelineConfig config, boolean pipelineSuccessful)
    {
        SummaryFile summaryFile = config.getMetaData().getSummaryFile();
        if (summaryFile == null)
        {
            return;
        }

        File file = new File(config.formatString(summaryFile.getFile()));
        try
        {
            writeSummary(file, config.getPipelineDefinition().getName(), pipelineSuccessful,
                         summaryFile.isErrorsOnly(), summaryFile.isFullOnly());
            logger.info("Job summary written to {}", file.getAbsolutePath());
        }
        catch (IOException e)
        {
            // Only the message is logged. An IOException goes no further, so the pipeline's
            // completion is not affected by it.
            logger.error("Could not write the job summary file {}: {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    private void writeSummary(File file, String pipelineName, boolean pipelineSuccessful,
                              boolean errorsOnly, boolean fullOnly)
    throws IOException
    {
        List<JobSummary> jobs;
        synchronized (summaries)
        {
            // Copied under the lock so sorting and writing run without holding it; jobs registered
            // after this point are not in the file.
            jobs = new ArrayList<>(summaries);
        }
        // Collator.compare takes Objects, hence the Comparator type; names are ordered by the
        // default locale's rules rather than by char codes.
        Comparator<Object> collator = Collator.getInstance();
        jobs.sort((a, b) -> collator.compare(a.getName(), b.getName()));

        List<JobSummary> failed = new ArrayList<>();
        for (JobSummary job : jobs)
        {
            if (!job.isSuccess())
            {
                failed.add(job);
            }
        }

        // With both flags set, both sections are written.
        boolean writeFailures = errorsOnly || !fullOnly;
        // Neither flag writes both sections, errorsOnly alone drops the table and fullOnly alone
        // drops the failed jobs section.
        boolean writeTable = fullOnly || !errorsOnly;

        // An existing file is truncated. try-with-resources closes the writer even when writing
        // throws.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)))
        {
            writer.println("Pipeline " + pipelineName + (pipelineSuccessful ? " succeeded." : " failed."));
            // Example: 3 jobs with 1 failed gives "3 jobs ran: 2 succeeded, 1 failed."; "job" is
            // singular only for exactly one, so none gives "0 jobs ran".
            writer.println(jobs.size() + " job" + (jobs.size() == 1 ? "" : "s") + " ran: "
                           + (jobs.size() - failed.size()) + " succeeded, " + failed.size() + " failed.");

            if (writeFailures)
            {
                writer.println();
                writer.println("Failed jobs:");
                for (JobSummary job : failed)
                {
                    writer.println(job.getName() + "\t" + describeFailure(job.getFailure()));
                    // The error output of a failed process follows its line, indented.
                    if (job.getFailure() instanceof ProcessFailureException)
                    {
                        String errorOutput = ((ProcessFailureException) job.getFailure()).getErrorOutput();
                        if (errorOutput != null)
                        {
                            // \R matches CRLF as one break, so Windows output gives no blank
                            // lines. An empty error output still writes a single line holding only
                            // a tab.
                            for (String line : errorOutput.split("\\R"))
                            {
                                writer.println("\t" + line);
                            }
                        }
                    }
                }
            }

            if (writeTable)
            {
                writer.println();
                writer.println("All jobs:");
                writer.println(TABLE_HEADER);
                for (JobSummary job : jobs)
                {
                    writer.println(StringUtils.join(new String[] {
                            job.getName(),
                            job.getTask().getName(),
                            value(job.getJobId()),
                            job.isSuccess() ? "succeeded" : "failed",
                            value(job.getAttempts()),
                            job.getElapsedTime() == null ? NO_VALUE : DurationFormatUtils.formatDurationHMS(job.getElapsedTime()),
                            value(job.getExecutionHost()),
                            value(job.getCpuTime()),
                            value(job.getMemoryUsed()),
                            date(job.getExecutionStart()),
                            date(job.getExecutionEnd()) }, '\t'));
                }
            }

            // PrintWriter does not throw on write errors; the flag is checked before the writer is
            // closed so a failed write still reaches the caller as an IOException.
            if (writer.checkError())
            {
                throw new IOException("Error writing to " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Describe a failure on one line: the short class name and the message, with any line
     * breaks in the message turned into spaces.
     *
     * @param failure The failure, or null.
     *
     * @return The description, or "no reason given" for a null failure.
     */
    public static String describeFailure(Throwable failure)
    {
        if (failure == null)
        {
            return "no reason given";
        }
        String description = ClassUtils.getShortClassName(failure.getClass());
        if (StringUtils.isNotBlank(failure.getMessage()))
        {
            // Example: the message " Disk full\r\n  retry later " becomes "Disk full retry later",
            // keeping each failure on one line of the summary file.
            description += ": " + failure.getMessage().trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
        }
        return description;
    }

    private String value(Object value)
    {
        // Also used for the Integer, Double and Long columns, which are written with their own
        // toString, e.g. 12.5.
        return value == null ? NO_VALUE : value.toString();
    }

    private String date(Date date)
    {
        // Formatted in the JVM's default time zone.
        return date == null ? NO_VALUE : DateFormatUtils.format(date, DATE_FORMAT);
    }
}

package org.cyrelin.workflow.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.notification.NotificationListener;
import org.cyrelin.workflow.tracking.JobTrackingRegister;
import org.cyrelin.workflow.xml2.metadata.LogFile;
import org.cyrelin.workflow.xml2.metadata.LogLevel;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the workflow log: the file named by the meta data's <code>logFile</code>, which
 * records the run of the pipeline and of those of its tasks that are logged (see
 * {@link TaskMonitor#isLogged()}). Nothing is written when the meta data names no log file.
 * <p>
 * Every entry starts with the date and time. How much is written depends on the log file's
 * detail level:
 * </p>
 * <ul>
 * <li><b>short</b>: the start and end of the pipeline, and one line for each logged task
 * that finished, saying whether it succeeded.</li>
 * <li><b>normal</b>: also a line when each logged task starts, the job ids, and the reason
 * a task failed.</li>
 * <li><b>long</b>: also the arguments, inputs and outputs of each logged task as it starts.</li>
 * </ul>
 * <p>
 * An enhanced log also gives how long each task and the whole pipeline took, and at the end
 * the number of logged tasks that succeeded and failed.
 * </p>
 * <p>
 * The logger must be one of the task runner's configured notification listeners, so that it
 * knows when the pipeline starts and ends; the runner tells it directly when a task starts.
 * </p>
 */
public class CentralTaskLogger implements NotificationListener
{
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String INDENT = "    ";

    protected Logger logger = LoggerFactory.getLogger(CentralTaskLogger.class);

    /**
     * The open log, or null when there is no log file.
     */
    private PrintWriter writer;

    private LogLevel level;
    private boolean enhanced;

    private long pipelineStartTime;
    /**
     * Start times of logged tasks whose completion has not been written yet. An entry is removed
     * when the completion is logged, and the whole map is cleared when the next pipeline starts.
     */
    private final Map<TaskMonitor, Long> taskStartTimes = new HashMap<>();
    private int tasksSucceeded;
    private int tasksFailed;

    /**
     * Opens the log file named in the meta data, replacing any earlier file of that name,
     * and records the start of the pipeline.
     */
    @Override
    public synchronized void pipelineStarting(PipelineConfig config)
    {
        // A log left open by a pipeline that never reported completing is closed first. This holds
        // even when this pipeline names no log file.
        closeLog();

        LogFile logFile = config.getMetaData().getLogFile();
        if (logFile == null)
        {
            // The writer stays null, which every other method checks, so the whole run goes
            // unlogged.
            return;
        }

        File file = new File(config.formatString(logFile.getFile()));
        try
        {
            // Creates the file or truncates an existing one. From here on, write errors do not
            // throw, because a PrintWriter only records them.
            writer = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            logger.error("Cannot open the workflow log file {}: {}", file.getAbsolutePath(), e.getMessage());
            // Leaving the writer null turns logging off for this run. The level and counters below
            // are left as they were, and they are not read while the writer is null.
            return;
        }

        // These are read only while a writer is open, so they are set only after opening succeeds.
        level = logFile.getLevel();
        enhanced = logFile.isEnhanced();
        pipelineStartTime = System.currentTimeMillis();
        // Cleared for each run, so the closing summary counts only this pipeline's tasks.
        taskStartTimes.clear();
        tasksSucceeded = 0;
        tasksFailed = 0;

        entry("Pipeline " + config.getPipelineDefinition().getName() + " starting.");
    }

    /**
     * Record that a task is about to be launched for the first time.
     *
     * @param monitor The monitor of the task.
     */
    public synchronized void taskStarted(TaskMonitor monitor)
    {
        if (writer == null || !monitor.isLogged())
        {
            return;
        }

        // Recorded at every level, so an enhanced short log can still give each task's duration.
        taskStartTimes.put(monitor, System.currentTimeMillis());

        if (level.logNormal())
        {
            entry("Task " + monitor.getName() + " started.");
        }
        if (level.logLong())
        {
            for (Argument argument : monitor.getTask().getArguments())
            {
                // An array value is written as {a,b,c}, an undefined one as (none).
                line(INDENT + "argument " + argument.getName() + " = " + ArrayUtils.toString(monitor.getArgument(argument.getName()), "(none)"));
            }
            for (Input input : monitor.getTask().getInputs())
            {
                line(INDENT + "input " + input.getName() + " = " + files(monitor.getInput(input.getName())));
            }
            for (Output output : monitor.getTask().getOutputs())
            {
                line(INDENT + "output " + output.getName() + " = " + files(monitor.getOutput(output.getName())));
            }
        }
        // The argument, input and output lines are written through line(), which does not flush.
        writer.flush();
    }

    /**
     * Records the outcome of a logged task that did some work.
     */
    @Override
    public synchronized void taskCompleted(TaskMonitor monitor)
    {
        // A task that did no work is neither written nor counted in the summary.
        if (writer == null || !monitor.isLogged() || !monitor.hasDoneAnyWork())
        {
            return;
        }

        boolean success = monitor.isSuccessful();
        if (success)
        {
            tasksSucceeded++;
        }
        else
        {
            tasksFailed++;
        }

        StringBuilder text = new StringBuilder("Task ").append(monitor.getName());
        if (level.logNormal() && monitor.getJobId() != null)
        {
            text.append(" (job id ").append(monitor.getJobId()).append(')');
        }
        text.append(success ? " succeeded." : " failed.");

        // Removed even when durations are not wanted, so the map does not grow. A task whose start
        // was not recorded, such as one launched before this log was opened, gets no duration.
        Long started = taskStartTimes.remove(monitor);
        if (enhanced && started != null)
        {
            text.append(" Took ").append(duration(started)).append('.');
        }
        entry(text.toString());

        if (!success && level.logNormal() && monitor.getFailure() != null)
        {
            line(INDENT + "Reason: " + JobTrackingRegister.describeFailure(monitor.getFailure()));
        }
        writer.flush();
    }

    /**
     * Records the end of the pipeline and closes the log file.
     */
    @Override
    public synchronized void pipelineCompleted(PipelineConfig config, boolean pipelineSuccessful)
    {
        if (writer == null)
        {
            return;
        }

        StringBuilder text = new StringBuilder("Pipeline ").append(config.getPipelineDefinition().getName())
                .append(pipelineSuccessful ? " succeeded." : " failed.");
        if (enhanced)
        {
            text.append(" Took ").append(duration(pipelineStartTime)).append(". ");
            // For example: "Took 00:05:00.000. 1 logged task succeeded, 2 failed."
            text.append(tasksSucceeded).append(" logged task").append(tasksSucceeded == 1 ? "" : "s").append(" succeeded, ");
            text.append(tasksFailed).append(" failed.");
        }
        entry(text.toString());

        // Later calls find the writer null and write nothing until the next pipeline starts.
        closeLog();
    }

    private void closeLog()
    {
        if (writer != null)
        {
            writer.close();
            writer = null;
        }
    }

    /**
     * Write a line starting with the current date and time.
     */
    private void entry(String text)
    {
        // Callers must make sure the writer is open. Each entry is flushed so the file is up to
        // date while the pipeline runs.
        line(DateFormatUtils.format(new Date(), DATE_FORMAT) + " " + text);
        writer.flush();
    }

    private void line(String text)
    {
        writer.println(text);
    }

    private String duration(long startMillis)
    {
        // The elapsed time as HH:mm:ss.SSS, so 3723000 ms gives 01:02:03.000.
        return DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - startMillis);
    }

    private String files(File[] files)
    {
        // An empty array gives an empty string, not "(none)".
        if (files == null)
        {
            return "(none)";
        }
        StringBuilder text = new StringBuilder();
        for (File file : files)
        {
            if (text.length() > 0)
            {
                text.append(' ');
            }
            text.append(file.getPath());
        }
        return text.toString();
    }
}

package org.cyrelin.workflow.lsf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.cluster.JobResult;
import org.cyrelin.workflow.execution.ExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits the jobs of {@link LsfTaskMonitor}s to Platform LSF and follows them until they end.
 * <p>
 * A job is submitted by giving the monitor's shell script to {@code bsub} on its standard input,
 * so that LSF reads the {@code #BSUB} instructions at the top of the script. The job id is taken
 * from the answer of {@code bsub} ("Job &lt;id&gt; is submitted to queue &lt;queue&gt;.").
 * </p>
 * <p>
 * While there are jobs to follow, a background thread asks LSF about them with {@code bjobs}
 * every polling interval. When LSF reports a job as done or exited, the monitor is told through
 * {@link LsfTaskMonitor#jobCompleted(JobResult)} with what LSF reported; when LSF no longer
 * knows a job, it is told with null, so that it works out the outcome from its output file.
 * A job stays followed until its monitor accepts the result.
 * </p>
 * <p>
 * The LSF commands are run by name, from the command directory if one is set and otherwise as
 * found on the PATH. The queue, the maximum wall time, whether wall time is limited and the
 * execution group are settings that the monitors write into the scripts.
 * </p>
 * <p>
 * This is the Spring bean {@code lsfJobTracker}.
 * </p>
 */
public class LsfJobTracker
{
    /** The polling interval, in seconds, when none is set. */
    private static final int DEFAULT_POLL_INTERVAL = 30;

    /**
     * The fields asked of {@code bjobs}, in this order, separated by {@link #BJOBS_DELIMITER}.
     */
    private static final String BJOBS_FIELDS =
        "jobid stat exit_code exec_host cpu_used max_mem start_time finish_time exit_reason";

    /**
     * Values are split on this character with empty fields kept, so each value stays at the index
     * of its field in BJOBS_FIELDS.
     */
    private static final String BJOBS_DELIMITER = "|";

    /** The answer of {@code bsub} when it has accepted a job. */
    private static final Pattern SUBMITTED_PATTERN =
        Pattern.compile("^Job <(\\d+)> is submitted to (?:default )?queue <([^>]*)>\\.$");

    /** What LSF says about a job it does not know (any more). */
    private static final Pattern NOT_FOUND_PATTERN = Pattern.compile("^Job <(\\d+)> is not found\\.?$");

    /** The reasons LSF gives for a job killed on request. */
    private static final Pattern KILLED_PATTERN =
        Pattern.compile("\\b(TERM_OWNER|TERM_ADMIN)\\b|killed by (the )?(owner|user|root|LSF administrator)",
                        Pattern.CASE_INSENSITIVE);

    /** A number, with an optional unit, at the start of a value such as "1.5 second(s)" or "12 Mbytes". */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)\\s*([KMGT]?)", Pattern.CASE_INSENSITIVE);

    /**
     * The times LSF reports, such as "Dec 12 14:05" or "Dec 12 14:05:33 2024". Without a year
     * the current year is taken.
     */
    private static final DateTimeFormatter LSF_TIME_FORMAT = new DateTimeFormatterBuilder()
        .parseCaseInsensitive()
        .appendPattern("MMM d HH:mm[:ss][ yyyy]")
        .parseDefaulting(ChronoField.YEAR_OF_ERA, Year.now().getValue())
        .toFormatter(Locale.ENGLISH);

    protected Logger logger = LoggerFactory.getLogger(LsfJobTracker.class);

    /** The queue jobs are submitted to; blank or null for LSF's default queue. */
    private String queue;

    /** The longest wall time a job may ask for, in seconds, or null for no maximum. */
    private Integer maximumWallTime;

    /** Whether jobs are given a wall time limit. */
    private boolean limitedWalltime;

    /** The (fair share) group jobs run under; blank or null for none. */
    private String executionGroup;

    /** The directory holding the LSF commands, or null to find them on the PATH. */
    private File commandDirectory;

    /** The seconds between asking LSF about the jobs. */
    private volatile int pollInterval = DEFAULT_POLL_INTERVAL;

    /** The monitors of the jobs being followed, by job id. Guarded by itself. */
    private final Map<String, LsfTaskMonitor> jobs = new LinkedHashMap<>();

    /** The thread asking LSF about the jobs, while there are any. Guarded by {@link #jobs}. */
    private Thread pollingThread;

    /**
     * Get the queue jobs are submitted to.
     * @return The queue name; blank or null for LSF's default queue.
     */
    public String getQueue()
    {
        return queue;
    }

    /**
     * Set the queue jobs are submitted to.
     * @param queue The queue name. A blank name means LSF's default queue.
     */
    public void setQueue(String queue)
    {
        this.queue = queue;
    }

    /**
     * Get the longest wall time a job may ask for.
     * @return The maximum in seconds, or null if there is none.
     */
    public Integer getMaximumWallTime()
    {
        return maximumWallTime;
    }

    /**
     * Set the longest wall time a job may ask for. Longer requests are cut down to it.
     * @param maximumWallTime The maximum in seconds, or null for none.
     */
    public void setMaximumWallTime(Integer maximumWallTime)
    {
        this.maximumWallTime = maximumWallTime;
    }

    /**
     * Whether jobs are given a wall time limit (LSF's {@code -W}).
     * @return true if the jobs' wall times are passed to LSF.
     */
    public boolean isLimitedWalltime()
    {
        return limitedWalltime;
    }

    /**
     * Set whether jobs are given a wall time limit.
     * @param limitedWalltime true to pass the jobs' wall times to LSF.
     */
    public void setLimitedWalltime(boolean limitedWalltime)
    {
        this.limitedWalltime = limitedWalltime;
    }

    /**
     * Get the group jobs are run under (LSF's {@code -G}).
     * @return The group; blank or null for none.
     */
    public String getExecutionGroup()
    {
        return executionGroup;
    }

    /**
     * Set the group jobs are run under.
     * @param executionGroup The group. A blank name means none.
     */
    public void setExecutionGroup(String executionGroup)
    {
        this.executionGroup = executionGroup;
    }

    /**
     * Set the directory the LSF commands ({@code bsub}, {@code bjobs}) are in.
     * @param commandDirectory The directory, or null to find the commands on the PATH.
     */
    public void setCommandDirectory(File commandDirectory)
    {
        this.commandDirectory = commandDirectory;
    }

    /**
     * Set how often LSF is asked about the jobs. Takes effect from the next poll.
     * @param pollInterval The seconds between polls.
     */
    public void setPollInterval(int pollInterval)
    {
        this.pollInterval = pollInterval;
    }

    /**
     * Submit the job of a monitor to LSF. The monitor's shell script, with its {@code #BSUB}
     * instructions, is given to {@code bsub}; the job id LSF answers with is set on the monitor,
     * and the job is followed until it ends.
     *
     * @param monitor The monitor of the job, whose shell script has been written.
     *
     * @throws IOException If {@code bsub} cannot be run.
     * @throws ExecutionException If LSF does not accept the job.
     * @throws InterruptedException If interrupted while waiting for {@code bsub}.
     */
    public void submitJob(LsfTaskMonitor monitor)
    throws IOException, ExecutionException, InterruptedException
    {
        // The script is passed to bsub on standard input rather than as an argument, so LSF reads
        // its #BSUB lines.
        File script = monitor.getShellFile();

        // Standard error is merged in, so any refusal message from bsub appears in the exception
        // text below.
        List<String> answer = runCommand(List.of(command("bsub")), script);

        String jobId = null;
        for (String line : answer)
        {
            // Only the first matching line counts. Any other lines bsub writes, such as warnings,
            // are skipped.
            Matcher m = SUBMITTED_PATTERN.matcher(line.trim());
            if (m.matches())
            {
                jobId = m.group(1);
                logger.debug("Job {} ({}) submitted to queue {}.", jobId, monitor.getName(), m.group(2));
                break;
            }
        }

        if (jobId == null)
        {
            // A refused job gets no id, is not followed, and starts no polling thread.
            throw new ExecutionException(monitor.getTask(),
                    "LSF did not accept the job for " + monitor.getName() + " (script " + script.getAbsolutePath() + "). bsub said:\n" +
                    StringUtils.join(answer, '\n'));
        }

        // The id is set before the job is registered, so the poller never sees the monitor without
        // one.
        monitor.setJobId(jobId);

        // Registering a job and checking for a running poller use the same lock as the poller's
        // decision to stop. So a job added just as the poller finds no jobs still gets a new
        // thread.
        synchronized (jobs)
        {
            jobs.put(jobId, monitor);

            if (pollingThread == null)
            {
                pollingThread = new Thread(this::poll, "LSF job tracker");
                // A daemon thread does not keep the JVM alive while jobs are still being followed.
                pollingThread.setDaemon(true);
                pollingThread.start();
            }
        }
    }

    /**
     * Asks LSF about the followed jobs every polling interval, until there are none left.
     */
    private void poll()
    {
        try
        {
            while (true)
            {
                // Sleeps before each poll, so a job is first checked one interval after
                // submission. The interval is read each time, so a new setting applies from the
                // next sleep. The long multiplication keeps large intervals from overflowing an
                // int.
                Thread.sleep(pollInterval * 1000L);

                List<String> jobIds;
                synchronized (jobs)
                {
                    if (jobs.isEmpty())
                    {
                        pollingThread = null;
                        return;
                    }
                    // A copy, so bjobs runs without holding the lock. Submissions made in the
                    // meantime are not blocked and are picked up next round.
                    jobIds = new ArrayList<>(jobs.keySet());
                }

                try
                {
                    checkJobs(jobIds);
                }
                catch (IOException e)
                {
                    // A failed poll is logged and retried at the next interval; no job is dropped
                    // because of it.
                    logger.warn("Could not ask LSF about the jobs {}: {}", jobIds, e.getMessage());
                }
                catch (RuntimeException e)
                {
                    logger.error("Failed while checking the LSF jobs {}:", jobIds, e);
                }
            }
        }
        catch (InterruptedException e)
        {
            // The jobs left in the map are not told and are no longer polled. Clearing the thread
            // lets the next submission start a new one.
            synchronized (jobs)
            {
                logger.warn("LSF job tracking interrupted. {} jobs are no longer followed.", jobs.size());
                pollingThread = null;
            }
        }
    }

    /**
     * Ask LSF about some jobs and tell the monitors of those that have ended.
     * @param jobIds The ids of the jobs.
     */
    private void checkJobs(List<String> jobIds)
    throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<>();
        command.add(command("bjobs"));
        // -a makes bjobs also list finished jobs, so the DONE and EXIT states can be seen.
        command.add("-a");
        command.add("-noheader");
        command.add("-o");
        command.add(BJOBS_FIELDS + " delimiter='" + BJOBS_DELIMITER + "'");
        // All followed jobs are asked about in a single bjobs call.
        command.addAll(jobIds);

        // The result for each job that has ended; null for jobs LSF does not know.
        Map<String, JobResult> ended = new HashMap<>();

        for (String line : runCommand(command, null))
        {
            Matcher notFound = NOT_FOUND_PATTERN.matcher(line.trim());
            if (notFound.matches())
            {
                // A null result tells the monitor to work out the outcome from its output file.
                ended.put(notFound.group(1), null);
                continue;
            }

            String[] fields = StringUtils.splitPreserveAllTokens(line, BJOBS_DELIMITER);
            // A line with fewer than the nine requested fields is not a job row; it may be some
            // other message from bjobs.
            if (fields.length < 9)
            {
                logger.debug("Ignoring bjobs output: {}", line);
                continue;
            }

            String jobId = fields[0].trim();
            String state = fields[1].trim();

            // Jobs in any other state, such as pending or running, stay followed and are asked
            // about again at the next poll.
            if ("DONE".equals(state) || "EXIT".equals(state))
            {
                // A DONE job has exit code 0. For EXIT, the code comes from the exit_code field
                // and may be null.
                Integer exitCode = "DONE".equals(state) ? Integer.valueOf(0) : parseExitCode(fields[2]);
                // A job counts as killed when its exit reason names an owner or administrator
                // kill.
                boolean killed = KILLED_PATTERN.matcher(fields[8]).find();

                JobResult result = new JobResult(jobId, "DONE".equals(state), exitCode, killed);
                result.executionHost = value(fields[3]);
                result.cpuTime = parseCpuTime(fields[4]);
                result.memoryUsed = parseMemory(fields[5]);
                result.start = parseTime(fields[6]);
                result.end = parseTime(fields[7]);
                ended.put(jobId, result);
            }
        }

        // The lock is held only to look up and remove monitors, so submissions are not blocked
        // while a monitor reads its files.
        for (Map.Entry<String, JobResult> job : ended.entrySet())
        {
            LsfTaskMonitor monitor;
            synchronized (jobs)
            {
                monitor = jobs.get(job.getKey());
            }

            // The monitor may submit its job again from here, under a new id.
            if (monitor != null && monitor.jobCompleted(job.getValue()))
            {
                synchronized (jobs)
                {
                    // Removed only if the id still maps to this monitor. When jobCompleted returns
                    // false, the job stays followed and is reported again at the next poll.
                    jobs.remove(job.getKey(), monitor);
                }
            }
        }
    }

    /**
     * The command to run an LSF program.
     * @param name The program's name.
     * @return The path of the program in the command directory, or just its name.
     */
    private String command(String name)
    {
        return commandDirectory == null ? name : new File(commandDirectory, name).getPath();
    }

    /**
     * Run a command and collect what it writes to its standard output and standard error.
     * @param command The command and its arguments.
     * @param input The file for the command's standard input, or null for none.
     * @return The lines of output.
     */
    private List<String> runCommand(List<String> command, File input)
    throws IOException, InterruptedException
    {
        ProcessBuilder builder = new ProcessBuilder(command);
        // Error output is merged into the same lines that the callers parse.
        builder.redirectErrorStream(true);
        if (input != null)
        {
            builder.redirectInput(input);
        }

        Process process = builder.start();
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset())))
        {
            // All output is read before waiting, so the command cannot stall on a full pipe. The
            // exit status is not examined; callers judge by the output alone.
            lines = reader.lines().collect(Collectors.toList());
        }
        process.waitFor();
        return lines;
    }

    /**
     * @return The trimmed value, or null for an empty value or LSF's "-" (not known).
     */
    private static String value(String field)
    {
        String v = StringUtils.trimToNull(field);
        return "-".equals(v) ? null : v;
    }

    private Integer parseExitCode(String field)
    {
        String v = value(field);
        try
        {
            return v == null ? null : Integer.valueOf(v);
        }
        catch (NumberFormatException e)
        {
            logger.debug("Cannot read the exit code '{}'.", v);
            return null;
        }
    }

    /**
     * @return The seconds of a CPU time such as "1.5 second(s)", or null if not known.
     */
    private static Double parseCpuTime(String field)
    {
        String v = value(field);
        // An unknown value becomes an empty string, which does not match, so the result is null.
        Matcher m = AMOUNT_PATTERN.matcher(v == null ? "" : v);
        // "1.5 second(s)" gives 1.5. Any unit letter is ignored here.
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    /**
     * @return The kilobytes of a memory amount such as "12 Mbytes", or null if not known.
     * An amount without a unit is taken as kilobytes.
     */
    private static Long parseMemory(String field)
    {
        String v = value(field);
        Matcher m = AMOUNT_PATTERN.matcher(v == null ? "" : v);
        if (!m.find())
        {
            return null;
        }
        double amount = Double.parseDouble(m.group(1));
        // "K" or no unit stays as kilobytes. For example, "12 Mbytes" gives 12288 and "1.5 G"
        // gives 1572864.
        switch (m.group(2).toUpperCase(Locale.ROOT))
        {
            case "M":
                amount *= 1024.0;
                break;
            case "G":
                amount *= 1024.0 * 1024.0;
                break;
            case "T":
                amount *= 1024.0 * 1024.0 * 1024.0;
                break;
            default:
                break;
        }
        return Math.round(amount);
    }

    /**
     * @return The time LSF reports, such as "Dec 12 14:05", or null if not known. A letter LSF
     * puts after a time (such as "E" for estimated) is ignored.
     */
    private Date parseTime(String field)
    {
        String v = value(field);
        if (v == null)
        {
            return null;
        }
        // Runs of spaces become one space and a trailing single capital letter is dropped, so "Dec
        // 2 14:05 E" becomes "Dec 2 14:05".
        v = v.replaceAll("\\s+", " ").replaceFirst(" [A-Z]$", "");
        try
        {
            // Read in the JVM's default time zone. When the value has no year, the year fixed in
            // LSF_TIME_FORMAT when this class was loaded is used.
            return Date.from(LocalDateTime.parse(v, LSF_TIME_FORMAT).atZone(ZoneId.systemDefault()).toInstant());
        }
        catch (DateTimeParseException e)
        {
            logger.debug("Cannot read the time '{}'.", v);
            return null;
        }
    }
}

/*
 * Monitors a task run on a Platform LSF cluster: it passes itself to an LsfJobTracker for
 * submission, writes the #BSUB directives that head the job script, and settles the task's outcome
 * when jobCompleted is called. jobCompleted uses the JobResult when one is given. It falls back to
 * scanning the redirected output and error files when the task is an external Java program or when
 * LSF reports a failure. Without a result it uses the inherited testForSuccess. Each scanning path
 * ends by setting the shared successful field to true, false or null (unknown), and may set
 * exitCode, before handleJobCompletedResult finishes the work.
 */
package org.cyrelin.workflow.lsf;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.cluster.JobResult;
import org.cyrelin.workflow.cluster.ScheduledTaskMonitor;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.InsufficientMemoryException;
import org.cyrelin.workflow.execution.InsufficientWallTimeException;
import org.cyrelin.workflow.execution.JobKilledException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.TimeRequirements;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of {@link TaskMonitor} that uses Platform LSF bsub
 * to submit jobs to a queue and monitors the job's outcome.
 */
public class LsfTaskMonitor extends ScheduledTaskMonitor
{
    /**
     * Each pattern must match a whole line, because matches() is used and the patterns are
     * anchored with ^ and $, and case is ignored; a line with extra leading or trailing text, such
     * as a trailing space, does not match.
     */
    private static final Pattern JOB_SUCCESS_PATTERN = Pattern.compile("^Successfully\\s+completed\\.$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts any TERM_ reason whose text begins with "job killed", so it also matches the memory
     * and run time lines below; both scanners test those two first so that the more specific
     * exception is raised.
     */
    private static final Pattern JOB_KILLED_PATTERN = Pattern.compile("^TERM_[A-Z]+: (job killed.*)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEMORY_LIMIT_EXCEEDED_PATTERN = Pattern.compile("^TERM_MEMLIMIT: job killed after reaching LSF memory usage limit\\.$", Pattern.CASE_INSENSITIVE);
    private static final Pattern WALLTIME_EXCEEDED_PATTERN = Pattern.compile("^TERM_RUNLIMIT: job killed after reaching LSF run time limit\\.$", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 holds the decimal code, so "Exited with exit code 3." yields 3.
     */
    private static final Pattern EXIT_CODE_PATTERN = Pattern.compile("^Exited with exit code (\\d+)\\.$", Pattern.CASE_INSENSITIVE);

    /**
     * The number of lines at the top of an output file to read before giving up looking for a clue to whether
     * the job succeeded or failed.
     */
    private static final int LSF_OUTPUT_LINES_TO_SEARCH = 40;

    /**
     * The prefix for an instruction as recognised by LSF.
     */
    private static final String INSTRUCTION_PREFIX = "#BSUB ";

    /** The scheduler we will use to schedule for jobs. */
    private LsfJobTracker jobTracker;

    /**
     * Sets the scheduler to submit tasks etc.
     * @param jobTracker The LSF job tracker.
     */
    @Required
    public void setJobTracker(LsfJobTracker jobTracker)
    {
        // Must be set before submitToJobTracker or writeSchedulerInstructions is called, since
        // both use the tracker without a null check.
        this.jobTracker = jobTracker;
    }

    /**
     * Concrete implementation of the job submission method.
     * @throws IOException
     *             If job submission fails for some reason.
     */
    @Override
    protected void submitToJobTracker() throws IOException, ExecutionException, InterruptedException
    {
        // Any failure to submit propagates as one of the declared exceptions; nothing is caught or
        // retried here.
        jobTracker.submitJob(this);
    }

    /**
     * Settles the outcome of an ordinary task by reading at most the first 40 lines of the LSF
     * output file, stopping at the first line that decides the result.
     */
    @Override
    protected TestForSuccessResult testForSuccessRegularTask()
    {
        TestForSuccessResult result = TestForSuccessResult.UNKNOWN;

        // If the run has already failed overall or a failure is recorded, no file is read and the
        // result stays UNKNOWN, which the switch below turns into successful = null.
        boolean success = overallSuccess && !hasFailure();

        if (success)
        {
            // If the job never ran, the outcome depends only on whether every MUST output is
            // present; if it did run but outputFile is null, nothing is read and the result stays
            // UNKNOWN.
            if (!runAttempted)
            {
                result = outputsCorrect(IORequired.MUST) ? TestForSuccessResult.SUCCESS : TestForSuccessResult.FAILURE;
            }
            else if (outputFile != null)
            {
                try
                {
                    // default to null - in case the exit code is not
                    // captured for any reason
                    exitCode = null;

                    // The finally block closes the reader even when a matching line ends the loop
                    // early or a read throws.
                    LineNumberReader reader = new LineNumberReader(new FileReader(outputFile));
                    try
                    {
                        String line;

                        while (result == TestForSuccessResult.UNKNOWN
                                && reader.getLineNumber() < LSF_OUTPUT_LINES_TO_SEARCH
                                && (line = reader.readLine()) != null)
                        {
                            if (JOB_SUCCESS_PATTERN.matcher(line).matches())
                            {
                                result = TestForSuccessResult.SUCCESS;
                            }
                            else if (MEMORY_LIMIT_EXCEEDED_PATTERN.matcher(line).matches())
                            {
                                result = TestForSuccessResult.FAILURE;
                                // The LSF line itself is passed to the exception, so the failure
                                // carries LSF's wording; setting result first stops the loop after
                                // this line.
                                fail(new InsufficientMemoryException(task, line), true);
                            }
                            else if (WALLTIME_EXCEEDED_PATTERN.matcher(line).matches())
                            {
                                result = TestForSuccessResult.FAILURE;
                                fail(new InsufficientWallTimeException(task, line), true);
                            }
                            else if (JOB_KILLED_PATTERN.matcher(line).matches())
                            {
                                result = TestForSuccessResult.FAILURE;
                                fail(new JobKilledException(task, line), true);
                            }
                            else
                            {
                                // An exit code line marks failure and records the code, so "Exited
                                // with exit code 137." gives exitCode 137. Unlike the kill cases,
                                // fail is not called here.
                                Matcher m = EXIT_CODE_PATTERN.matcher(line);
                                if (m.matches())
                                {
                                    result = TestForSuccessResult.FAILURE;
                                    exitCode = Integer.valueOf(m.group(1));
                                }
                            }
                        }
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                catch (FileNotFoundException e)
                {
                    // FileNotFoundException is caught before IOException, its superclass. A
                    // missing file counts as unknown rather than failed.
                    logger.warn("LSF job output file does not exist: " + outputFile.getAbsolutePath());
                    result = TestForSuccessResult.UNKNOWN;
                }
                catch (IOException e)
                {
                    logger.warn("Failed to read from LSF job output file " + outputFile.getAbsolutePath() + ": " + e.getMessage());
                    // Any other read error counts as failure, even if a line earlier in the file
                    // had already set SUCCESS.
                    result = TestForSuccessResult.FAILURE;
                }
            }
        }

        // Maps the three-valued result onto the nullable successful flag: TRUE, FALSE, or null for
        // not yet known.
        switch (result)
        {
            case SUCCESS:
                successful = Boolean.TRUE;
                break;

            case FAILURE:
                successful = Boolean.FALSE;
                break;

            case UNKNOWN:
                successful = null;
                break;

            default:
                // We should not be here.
                break;
        }

        return result;
    }

    /**
     * Settles the outcome of an external Java program by scanning the whole output file, not just
     * its first 40 lines, and then the error file. In either file, a line containing the
     * out-of-memory class name also means failure.
     */
    @Override
    protected TestForSuccessResult testForSuccessExternalJavaTask()
    {
        TestForSuccessResult result = TestForSuccessResult.UNKNOWN;

        boolean success = overallSuccess && !hasFailure();

        if (success)
        {
            if (!runAttempted)
            {
                result = outputsCorrect(IORequired.MUST) ? TestForSuccessResult.SUCCESS : TestForSuccessResult.FAILURE;
            }
            else
            {
                if (outputFile != null)
                {
                    try
                    {
                        // default to null - in case the exit code is not
                        // captured for any reason
                        exitCode = null;

                        LineNumberReader reader = new LineNumberReader(new FileReader(outputFile));
                        try
                        {
                            String line;
                            // A success or kill line ends the scan with break. An exit code line
                            // records failure but the loop goes on, so a later success line still
                            // sets SUCCESS and a later out-of-memory line still calls fail.
                            while ((line = reader.readLine()) != null)
                            {
                                // Catch obvious LSF output.
                                if (JOB_SUCCESS_PATTERN.matcher(line).matches())
                                {
                                    result = TestForSuccessResult.SUCCESS;
                                    break;
                                }
                                else if (MEMORY_LIMIT_EXCEEDED_PATTERN.matcher(line).matches())
                                {
                                    result = TestForSuccessResult.FAILURE;
                                    fail(new InsufficientMemoryException(task, line), true);
                                    break;
                                }
                                else if (WALLTIME_EXCEEDED_PATTERN.matcher(line).matches())
                                {
                                    result = TestForSuccessResult.FAILURE;
                                    fail(new InsufficientWallTimeException(task, line), true);
                                    break;
                                }
                                else if (JOB_KILLED_PATTERN.matcher(line).matches())
                                {
                                    result = TestForSuccessResult.FAILURE;
                                    fail(new JobKilledException(task, line), true);
                                    break;
                                }
                                else
                                {
                                    Matcher m = EXIT_CODE_PATTERN.matcher(line);
                                    if (m.matches())
                                    {
                                        result = TestForSuccessResult.FAILURE;
                                        exitCode = Integer.valueOf(m.group(1));
                                    }
                                    // This check runs on every line not caught above, including an
                                    // exit code line. The exception is given the class name rather
                                    // than the line.
                                    if (line.contains(OUT_OF_MEMORY_CLASS_NAME))
                                    {
                                        // Look for out of memory errors.
                                        fail(new InsufficientMemoryException(task, OUT_OF_MEMORY_CLASS_NAME), true);
                                        result = TestForSuccessResult.FAILURE;
                                        break;
                                    }
                                }
                            }
                        }
                        finally
                        {
                            reader.close();
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        logger.warn("LSF job output file does not exist: " + outputFile.getAbsolutePath());
                        result = TestForSuccessResult.UNKNOWN;
                    }
                    catch (IOException e)
                    {
                        logger.warn("Failed to read from LSF job output file " + outputFile.getAbsolutePath() + ": " + e.getMessage());
                        result = TestForSuccessResult.FAILURE;
                    }
                }

                // The error file is read whatever the output file gave, so an out-of-memory line
                // here turns an earlier SUCCESS or UNKNOWN into FAILURE.
                if (errorFile != null)
                {
                    try
                    {
                        LineNumberReader reader = new LineNumberReader(new FileReader(errorFile));
                        try
                        {
                            String line;
                            while ((line = reader.readLine()) != null)
                            {
                                if (line.contains(OUT_OF_MEMORY_CLASS_NAME))
                                {
                                    // Look for out of memory errors.
                                    fail(new InsufficientMemoryException(task, OUT_OF_MEMORY_CLASS_NAME), true);
                                    result = TestForSuccessResult.FAILURE;
                                    break;
                                }
                            }
                        }
                        finally
                        {
                            reader.close();
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        // Failures to read the error file are only logged and leave the result
                        // from the output file as it was.
                        logger.warn("LSF job error file does not exist: " + errorFile.getAbsolutePath());
                    }
                    catch (IOException e)
                    {
                        logger.warn("Failed to read from LSF job error file "+ errorFile.getAbsolutePath() + ": " + e.getMessage());
                    }
                }
            }
        }

        switch (result)
        {
            case SUCCESS:
                successful = Boolean.TRUE;
                break;

            case FAILURE:
                successful = Boolean.FALSE;
                break;

            case UNKNOWN:
                successful = null;
                break;

            default:
                // We should not be here.
                break;
        }

        return result;
    }

    /**
     * Callback that takes the outcome of a job and finalises this task monitor's state. This implementation is
     * more specific for an LSF job than the superclass version.
     *
     * @param jobResult
     *            An object representing the specifics of what happened during the execution of the job that
     *            this task monitor was waiting for.
     * @return <code>true</code> if the call to this method caused this task monitor to be finished, otherwise
     *         <code>false</code>.
     */
    @Override
    public synchronized boolean jobCompleted(JobResult jobResult)
    {
        TestForSuccessResult testResult;

        // Without a JobResult, successful is cleared and the inherited testForSuccess decides the
        // outcome.
        if (jobResult == null)
        {
            // No job result, so work out the outcome from the content of the output files.
            if (logger.isDebugEnabled())
            {
                logger.debug("jobCompleted(" + jobId + ") - have no job result, so looking for the status in " + outputFile.getName());
            }

            successful = null;
            testResult = testForSuccess();
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("jobCompleted(" + jobId + ") - have " + jobResult);
            }

            // This check runs only when assertions are enabled; otherwise a result carrying
            // another job's id is accepted without complaint.
            assert jobId.equals(jobResult.getJobId())
                 : "Job id from JobResult is a mismatch for this task monitor (this " + jobId + ", sent " + jobResult.getJobId() + ").";

            trackerJobResult = jobResult;

            // The exit code reported by the tracker is kept unless a file scan below runs. A scan
            // resets exitCode to null and may replace it with a code read from the output file.
            exitCode = jobResult.getExitCode();

            // Check for a user request kill - not an error but an explicit request to stop.
            if (jobResult.wasKilled())
            {
                // A kill returns true at once, skipping the success tests and
                // handleJobCompletedResult.
                killed();
                return true;
            }

            // Java programs are judged from their files even when LSF reports success, so
            // out-of-memory errors that appear only in the output or error file are still caught.
            if (isExternalJavaProgram())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("jobCompleted(" + jobId + ") - job is a Java program, so looking for the status " +
                                 "and out of memory errors in " + outputFile.getName() + " and " + errorFile.getName());
                }

                successful = null;
                testResult = testForSuccessExternalJavaTask();
            }
            else if (jobResult.isSuccessful())
            {
                // Job result directly gives the success or failure of the process directly.
                successful = Boolean.TRUE;
                // For an ordinary task LSF's own success flag is taken as final, and no files are
                // read.
                testResult = TestForSuccessResult.SUCCESS;
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("jobCompleted(" + jobId + ") - failed, so looking for further information in " + outputFile.getName());
                }

                // If the process itself failed the LSF submission exit code
                // is not necessarily saying why it failed.
                successful = null;
                // The output file is scanned to find why the job failed. If the file has no
                // recognised line, or outputFile is null, the result can come back UNKNOWN despite
                // LSF's failure report.
                testResult = testForSuccessRegularTask();
            }
        }

        // The superclass turns the test result into the monitor's final state, and its return
        // value tells whether this call finished the monitor.
        return handleJobCompletedResult(testResult);
    }

    /**
     * {@inheritDoc}
     * <p>
     * LSF directives need to be written at the top of a shell script in particular format prefixing the line
     * (see the documentation for details).
     */
    @Override
    protected void writeSchedulerInstructions(PrintWriter writer)
    {
        // A queue directive is written only when the tracker's queue is non-blank; otherwise no -q
        // line appears.
        String queue = jobTracker.getQueue();
        if (StringUtils.isNotBlank(queue))
        {
            writer.print(INSTRUCTION_PREFIX);
            writer.print("-q ");
            writer.println(queue);
        }

        writer.print(INSTRUCTION_PREFIX);
        writer.print("-J \"");
        // The job name is wrapped in double quotes so that a name containing spaces stays one
        // argument.
        writer.print(getJobName());
        writer.println('"');

        long memoryKB = getMemoryToReserve();
        // Shifting right by 10 divides by 1024 and rounds down. For example, 5000 KB gives 4 MB in
        // select and rusage, while -M gets the full 5000 in kilobytes; anything under 1024 KB
        // gives 0 MB.
        long memoryMB = (memoryKB >> 10);

        writer.print(INSTRUCTION_PREFIX);
        writer.print("-R \"select[mem>=");
        writer.print(memoryMB);
        writer.print("] rusage[mem=");
        writer.print(memoryMB);
        writer.println("]\"");
        writer.print(INSTRUCTION_PREFIX);
        writer.print("-M ");
        writer.println(memoryKB);

        int processors = getNumberOfProcessors();

        // The -n line and span[hosts=1] are written only for a positive count; span[hosts=1] asks
        // LSF to place all the slots on a single host.
        if (processors > 0)
        {
            writer.print(INSTRUCTION_PREFIX);
            writer.print("-n ");
            writer.println(processors);
            writer.print(INSTRUCTION_PREFIX);
            writer.println("-R span[hosts=1]");
        }

        boolean limitedWalltime = jobTracker.isLimitedWalltime();
        int wallTimeSecs = getWallTime();

        // A run limit is written only when the tracker limits wall time and the task asks for a
        // positive number of seconds. A request above the tracker's maximum is cut down to it, so
        // 7200 seconds against a maximum of 3600 becomes 3600, with a warning.
        if (limitedWalltime && wallTimeSecs > 0)
        {
            Integer maximumWallTime = jobTracker.getMaximumWallTime();
            if (maximumWallTime != null && wallTimeSecs > maximumWallTime.intValue())
            {
                wallTimeSecs = maximumWallTime.intValue();

                if (logger.isWarnEnabled())
                {
                    logger.warn("Task " + task.getName() + " wall time limited to the maximum of " +
                                TimeRequirements.toTimeSpecification(maximumWallTime.intValue()));
                }
            }

            writer.print(INSTRUCTION_PREFIX);
            writer.print("-W ");
            // The limit is converted from seconds to LSF's time format by
            // TimeRequirements.toTimeSpecification.
            writer.println(TimeRequirements.toTimeSpecification(wallTimeSecs));
        }

        String executionGroup = jobTracker.getExecutionGroup();
        // The -G group line is written only when the tracker's execution group is non-blank.
        if (StringUtils.isNotBlank(executionGroup))
        {
            writer.print(INSTRUCTION_PREFIX);
            writer.print("-G ");
            writer.println(executionGroup);
        }

        // Redirect output to files so the job's success or reason for failure can be found.
        writer.print(INSTRUCTION_PREFIX);
        // -oo and -eo overwrite any existing file rather than append to it, so a later scan sees
        // only this run's lines.
        writer.print("-oo ");
        writer.println(getOutputFile().getAbsolutePath());

        writer.print(INSTRUCTION_PREFIX);
        writer.print("-eo ");
        writer.println(getErrorFile().getAbsolutePath());
    }
}

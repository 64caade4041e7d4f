package org.cyrelin.workflow.cluster;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.execution.InsufficientMemoryException;
import org.cyrelin.workflow.execution.JobKilledException;
import org.cyrelin.workflow.execution.ProcessFailureException;
import org.cyrelin.workflow.execution.TaskMonitor.TestForSuccessResult;
import org.cyrelin.workflow.tasks.TimeRequirements;
import org.cyrelin.workflow.tracking.JobSummary;
import org.cyrelin.workflow.xml2.tasks.ProgramType;

/**
 * Abstract class containing common functionality for the various
 * types of monitor used with a cluster scheduler such as PBS or Slurm.
 *
 */
public abstract class ScheduledTaskMonitor extends ExternalTaskMonitor
{
    protected static final String OUT_OF_MEMORY_CLASS_NAME =
        OutOfMemoryError.class.getCanonicalName();

    // Exit code that indicates an attempt to run when the file
    // system has not yet made the file visible.
    protected static final int JOB_SCRIPT_NOT_FOUND = 127;

    // Exit code when the command file is tied up with another
    // execution and file system access fails with a "Busy file" error.
    protected static final int JOB_SCRIPT_BUSY = 126;

    /**
     * The maximum wall time in seconds that a job may request, if set.
     */
    protected Integer maximumWallTime;

    protected boolean applyWallTime;

    protected Boolean successful;

    protected boolean runAttempted;

    /**
     * For a grace period on file systems that don't get output files
     * to appear immediately.
     */
    protected int totalOutputFileGraceIterations = 3;

    /**
     * The grace iterations remaining for the current run.
     */
    protected int outputFileGraceIteration;

    /**
     * The job information from the scheduler, used for the job summary.
     */
    protected JobResult trackerJobResult;

    public void setMaximumWallTime(Integer maximumWallTime)
    {
        this.maximumWallTime = maximumWallTime;
    }

    public boolean isApplyWallTime()
    {
        return applyWallTime;
    }

    public void setApplyWallTime(boolean applyWallTime)
    {
        this.applyWallTime = applyWallTime;
    }

    public void setNumberOfGraceIterations(Integer iterations)
    {
        if (iterations != null)
        {
            // Negative counts fall back to no grace iterations, and counts above 30 are capped at
            // 30. A null count leaves the current value unchanged.
            if (iterations < 0)
            {
                logger.warn("Grace iterations must be positive. Defaulting to 1.");
                totalOutputFileGraceIterations = 0;
            }
            else if (iterations > 30)
            {
                logger.warn("An grace iteration count of " + iterations + " is not sensible. Defaulting to 30.");
                totalOutputFileGraceIterations = 30;
            }
            else
            {
                totalOutputFileGraceIterations = iterations;
            }
        }
    }

    public boolean failedBecauseOfMemory()
    {
        return getFailure() instanceof InsufficientMemoryException;
    }

    /**
     * Get the amount of memory that should be reserved while running the job.
     * For Java jobs (those with a main class), it will include the JVM overhead,
     * unless that has been removed from both the JVM's memory arguments and
     * the memory to reserve for the entire pipeline.
     *
     * @return The memory to reserve, in kilobytes.
     */
    public long getMemoryToReserve()
    {
        long memory = currentMemoryKilobytes;
        if (task.getDescriptor().getProgram().getType() == ProgramType.EXTERNAL_JAVA)
        {
            // This must use the same threshold as setJvmMemoryRequirements(). The overhead is
            // taken out of the JVM arguments only when memory has been increased and is at least
            // three times the overhead. Here it is added back in every other case, so the
            // reservation always covers heap plus overhead.
            if (!memoryIncreased || memory < (3L * jvmOverheadKilobytes))
            {
                // Either the memory has not been increased, or the amount of memory
                // is small, so the JVM overhead has not been taken out of it.
                memory += jvmOverheadKilobytes;
            }
        }
        return memory;
    }

    /**
     * Sets the Java properties relating to memory request, so
     * that a Java process started using this will know its memory limit.
     */
    protected void setJvmMemoryRequirements()
    {
        long currentMemory = currentMemoryKilobytes;
        // Memory below three times the overhead keeps the full amount as heap. This stops a small
        // request from losing most of its heap to the overhead.
        if (memoryIncreased && currentMemory >= 3L * jvmOverheadKilobytes)
        {
            currentMemory -= jvmOverheadKilobytes;
        }

        // The value is rounded up to whole megabytes. For example, 1,737,856 KB is 1697.125 MB,
        // which gives 1698m, so -Xmx is never below the kilobyte figure.
        long currentMemoryMb = (currentMemory + 1024L - 1L) / 1024L;
        String currentMemoryString = currentMemoryMb + "m";

        String memoryArgs = MessageFormat.format("-Xms{0} -Xmx{0}", currentMemoryString);
        pipelineConfig.setVariable("jvmMemoryArguments", memoryArgs);

        pipelineConfig.setVariable("task.javamemory.kb", currentMemory);
        pipelineConfig.setVariable("task.javamemory.mb", currentMemoryMb);
        // The value is rounded up to whole gigabytes. For example, 1,737,856 KB gives 2.
        pipelineConfig.setVariable("task.javamemory.gb", (currentMemory + 1048576L - 1L) / 1048576L);
    }

    /**
     * Set the error output shown in the detail of the task summary.
     */
    public void setErrorOutput(String out)
    {
        errorOut = out;
    }

    @Override
    public void fail(Throwable cause)
    {
        super.fail(cause);
        // successful is cleared so that a later testForSuccess() examines the outcome again rather
        // than reusing a stale verdict.
        successful = null;
    }

    @Override
    protected void reset() throws ExecutionException
    {
        super.reset();

        successful = null;
        exitCode = null;
        setJobId(null);
        trackerJobResult = null;
    }

    protected synchronized TestForSuccessResult testForSuccess()
    {
        TestForSuccessResult result;

        // A result fixed by killed(), or a failed resubmission, takes priority over examining
        // output files.
        if (successful != null)
        {
            result = successful
                   ? TestForSuccessResult.SUCCESS
                   : TestForSuccessResult.FAILURE;
        }
        else if (hasDoneAnyWork())
        {
            if (isExternalJavaProgram())
                result = testForSuccessExternalJavaTask();
            else
                result = testForSuccessRegularTask();
        }
        else
        {
            // Nothing was run, so there is nothing that could have failed.
            result = TestForSuccessResult.SUCCESS;
        }

        return result;
    }

    /**
     * Test for success in the case of regular external processes (not Java).
     * @return The test result.
     */
    protected abstract TestForSuccessResult testForSuccessRegularTask();

    /**
     * Test for success in the case of a Java task.
     * @return The test result.
     */
    protected abstract TestForSuccessResult testForSuccessExternalJavaTask();



    /**
     * Job submission method.
     *
     * Set up the environment for the job and call the submit method
     * to schedule the job.
     */
    @Override
    public void run()
    {
        // Only states that are not RUNNING, COMPLETE or FINALISED may submit. A second run() call
        // on an active or finished monitor is ignored after logging.
        switch (getStatus())
        {
            case RUNNING:
            case COMPLETE:
            case FINALISED:
                logger.error("Cannot re-run an external process monitor. State is " + getStatus());
                return;
            default:
                break;
        }

        initialiseForRun();
        String program = task.getDescriptor().getProgram().getExecutable();

        try
        {
            // The job name is checked before any command lines or files are written.
            if (getJobName() == null)
                throw new ExecutionException(task, "jobName has not been set. Cannot start the job until it is.");

            containerSupport.checkContainerExists();
            containerSupport.createCommandLines();

            if (logger.isInfoEnabled())
                logger.info("Submitting task to cluster:\n" + containerSupport.getMainCommandLine());

            submit();

            // RUNNING is set only after submit() returns. Every failure path goes straight to
            // COMPLETE with the cause recorded.
            setStatus(ExecutionStatus.RUNNING);
        }
        catch (InterruptedException e)
        {
            logger.error("Job submission interrupted for " + task);
            fail(e);
            setStatus(ExecutionStatus.COMPLETE);
        }
        catch (IOException e)
        {
            fail(e);
            setStatus(ExecutionStatus.COMPLETE);
        }
        catch (ExecutionException e)
        {
            fail(e);
            setStatus(ExecutionStatus.COMPLETE);
        }
        catch (Throwable e)
        {
            logger.error("An exception occurred while submitting job for {}: ", program, e);
            fail(e);
            setStatus(ExecutionStatus.COMPLETE);
        }
    }

    protected void initialiseForRun()
    {
        clearFailure();
        successful = null;
        runAttempted = true;
        // Each run starts with a full set of grace iterations.
        outputFileGraceIteration = totalOutputFileGraceIterations;
    }

    protected void submit() throws IOException, ExecutionException, InterruptedException
    {
        try
        {
            // Output and error files that are already set are kept, and only missing ones are
            // created.
            if (outputFile == null)
                resetOutputFile();
            if (errorFile == null)
                resetErrorFile();

            containerSupport.writeShellFiles();
        }
        catch (IOException e)
        {
            String program = task.getDescriptor().getProgram().getExecutable();
            logger.error("Failed to write shell script file for " + program, e);
            throw e;
        }

        submitToJobTracker();
    }

    protected abstract void submitToJobTracker() throws IOException, ExecutionException, InterruptedException;

    protected int getGuardedWallTime()
    {
        int wallTimeSecs = getWallTime();

        // The maximum cap is applied before the check for values of zero or below. A maximum of 0
        // or less therefore still ends up as 1800 seconds.
        if (maximumWallTime != null && wallTimeSecs > maximumWallTime.intValue())
        {
            wallTimeSecs = maximumWallTime;
            logger.warn("Task {} wall time limited to the maximum of {}.",
                        task.getName(),
                        TimeRequirements.toTimeSpecification(maximumWallTime));
        }

        if (wallTimeSecs <= 0)
        {
            wallTimeSecs = 1800; // 30 minutes
            logger.warn("Wall time <= 0 seconds, so defaulting to standard of {}.",
                        TimeRequirements.toTimeSpecification(1800));
        }

        return wallTimeSecs;
    }

    protected boolean failedBecauseOfSlowFileSystem(int exitCode)
    {
        if (exitCode == JOB_SCRIPT_BUSY)
        {
            logger.warn("Job {} tried to execute while file system tied up the command script on the compute node.",
                        jobId);
            return true;
        }

        if (exitCode == JOB_SCRIPT_NOT_FOUND)
        {
            // There are a few different scenarios to distinguish.
            //
            // 1. The file system is laggy and the script didn't appear before
            //    the compute node tried to execute it. The error output then has
            //    a line ending in "<shell file path>: No such file or directory".
            // 2. The script is not there because of an unforeseen problem.
            //    Again there should be a message saying that the file or directory
            //    does not exist, ideally in the actual error output file.
            // 3. The script has been (somehow) deleted.
            // 4. A command within the script fails with exit code 127, in which
            //    case the user's script needs fixing.
            // 5. Some other way that a job failure could be returned as 127.

            logger.debug("Have exit code {}, indicating file not found.", JOB_SCRIPT_NOT_FOUND);

            if (errorFile != null)
            {
                // A missing error file may be lagging on the file system too, so the doubt is
                // resolved in favour of a retry.
                if (!errorFile.exists())
                {
                    logger.debug("Error file {} not found. Cannot check if it's a missing pipeline file or an actual error from the script.",
                                 errorFile.getAbsolutePath());
                    logger.debug("Will indicate a missing pipeline script file so things are retried, given the doubt.");
                    return true;
                }

                // The shell file path is quoted with \Q...\E so that regex characters in it match
                // literally. Any prefix before the path is allowed, for example a shell's own
                // name.
                Pattern missingPipelineScriptPattern =
                    Pattern.compile("^.*\\Q" + containerSupport.getShellFile().getAbsolutePath() + ": No such file or directory\\E$");

                LineNumberReader reader = null;

                try
                {
                    reader = new LineNumberReader(new FileReader(errorFile));
                    String line = reader.readLine();

                    // An error file that exists but is empty gives no sign of a missing script, so
                    // the exit code is treated as coming from the script itself.
                    if (line == null)
                        return false;

                    // Only the first line is checked. A missing script fails before any command in
                    // it can write output.
                    if (missingPipelineScriptPattern.matcher(line).matches())
                    {
                        logger.warn("Job {} tried to execute before the file system made the command script visible on the compute node.",
                                    jobId);
                        return true;
                    }

                    logger.debug("Looks like job {} failed because of a command not found error from within the script {}, not a missing pipeline script file.",
                                 jobId,
                                 containerSupport.getShellFile().getName());
                    logger.debug(line);
                    return false;
                }
                catch (IOException e)
                {
                    logger.warn("Could not read error file {} to check for missing pipeline script. Will suggest a retry.",
                                errorFile.getAbsolutePath());
                    // If the error file cannot be read, a retry is the safer assumption.
                    return true;
                }
                finally
                {
                    IOUtils.closeQuietly(reader);
                }
            }
            else
            {
                // Without an error file the cause cannot be told apart, so no retry is made.
                logger.debug("There is no error file set. Assuming the error is an error in the script rather than a missing script file.");
            }
        }

        return false;
    }

    protected void resubmitOnSlowFileSystem()
    {
        // To do this we need to re-enable the monitor, so call the reset method,
        // then submit the job again.

        try
        {
            // reset() clears the job id, exit code and scheduler result from the failed attempt
            // before the job is submitted again.
            reset();
        }
        catch (ExecutionException e)
        {
            logger.error("Have an error when preparing task {} for another go after slow file system failure:",
                         getName(),
                         e);
            logger.error("{} will not be submitted again.", getName());
            // successful is set after fail(), which clears it, so that testForSuccess() reports
            // FAILURE rather than examining output again.
            fail(e);
            successful = false;
            return;
        }

        try
        {
            // Rewriting the script only when it is missing avoids causing another "busy file"
            // error on the script that is still there.
            if (!containerSupport.getShellFile().exists())
            {
                // If the shell file exists, possibly the error was the slightly more unlikely
                // "busy file" thing. There's no point writing the file because the very act
                // of writing it and then moving it into place might be why the error occurred.
                containerSupport.writeShellFiles();
            }

            submitToJobTracker();
        }
        catch (InterruptedException e)
        {
            fail(e);
            successful = false;
            // The interrupt flag is restored so that callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            logger.error("Have an error when submitting task {} for another go after slow file system failure:",
                         getName(),
                         e);
            logger.error("{} will not be submitted again.", getName());
            fail(e);
            successful = false;
        }
    }

    /**
     * Check the job running on the scheduler to see if it has completed.
     *
     * @param jobInfo The information, including the state, straight from the scheduler.
     *
     * @return Whether or not the job has completed, in the sense that it cannot be
     * observed to be running, either completing successfully or otherwise.
     */
    public abstract boolean jobCompleted(JobResult jobInfo);

    protected boolean handleJobCompletedResult(TestForSuccessResult testResult)
    {
        switch (testResult)
        {
            case UNKNOWN:
                // Each UNKNOWN poll uses up one grace iteration. With the default of 3, the
                // counter goes 2, 1, 0 and the method returns false three times. On the fourth
                // UNKNOWN poll it reaches -1, which is why the message says
                // totalOutputFileGraceIterations + 1 polls.
                if (--outputFileGraceIteration >= 0)
                {
                    logger.warn("Job " + jobId + " completed, but the final outcome cannot be determined from the output files. Wait for another checking cycle.");
                    return false;
                }
                logger.error("The final state of job " + jobId + " cannot be determined, as its output files still do not exist after " + (totalOutputFileGraceIterations + 1) + " polls. Failure must be assumed.");
                logger.error("The error file was expected to be " + errorFile.getAbsolutePath());

            // When the grace iterations run out, UNKNOWN falls through into this case on purpose,
            // so that an outcome that cannot be determined is reported as a failure.
            case FAILURE:
                StringBuilder message = new StringBuilder();
                message.append("Task ").append(task.getName()).append(" failed. ");
                message.append("Exit code = ").append(exitCode == null ? "unknown" : exitCode).append(".");

                // Only UNKNOWN reaches here without output files. Reading errorFile would tell
                // nothing, so the message points at both expected files instead.
                if (testResult == TestForSuccessResult.UNKNOWN)
                {
                    message.append('\n');
                    message.append("No output files exist, so cannot determine the final job state. Forced to assume failure.\n");
                    message.append("Information should have been found in " + outputFile.getAbsolutePath() + "\n");
                    message.append("or " + errorFile.getAbsolutePath());
                }
                else
                {
                    StringBuilder processErrorOut = null;
                    try
                    {
                        if (!errorFile.exists())
                        {
                            message.append("\nNo error output (").append(errorFile.getAbsolutePath()).append(").");
                        }
                        else if (errorFile.length() != 0)
                        {
                            LineNumberReader reader = new LineNumberReader(new FileReader(errorFile));
                            try
                            {
                                String line;
                                processErrorOut = new StringBuilder();
                                while ((line = reader.readLine()) != null)
                                {
                                    // getLineNumber() is 300 once the 300th line has been read.
                                    // That line is dropped, so errorOut holds at most 299 lines
                                    // and the message is marked as truncated.
                                    if (reader.getLineNumber() == 300)
                                    {
                                        message.append("<truncated>\n");
                                        break;
                                    }
                                    else
                                        processErrorOut.append(line).append('\n');
                                }
                            }
                            finally
                            {
                                reader.close();
                            }
                        }
                        else
                        {
                            message.append("\nNo additional information - error output file is empty.");
                        }
                    }
                    catch (IOException e)
                    {
                        // If we can't read the file then ignore it.
                    }
                    // An empty or whitespace-only error output becomes null rather than an empty
                    // string.
                    errorOut = processErrorOut == null
                             ? null
                             : StringUtils.trimToNull(processErrorOut.toString());
                }


                // An earlier failure takes priority over the message built here. The rethrow and
                // catch only sort that failure by type.
                if (hasFailure())
                {
                    // The job has already failed. No point trying to do
                    // any more. Just report what happened.

                    try
                    {
                        // An ExecutionException is left as the recorded failure. Any other
                        // Throwable is wrapped in a ProcessFailureException with the original as
                        // its cause.
                        throw getFailure();
                    }
                    catch(ExecutionException e)
                    {
                        // An execution exception is kept as the failure as it is.
                    }
                    catch (Throwable e)
                    {
                        // Some serious issue that we don't know much about.
                        // Wrap the failure to be part of a standard process failure, so that
                        // it goes through a proper channel rather than just throwing an exception out.
                        ProcessFailureException newFailure =
                            new ProcessFailureException(task, message.toString(), null, errorOut);
                        newFailure.initCause(e);
                        fail(newFailure, true);
                    }
                }
                else
                {
                    ProcessFailureException newFailure =
                        new ProcessFailureException(task, message.toString(), null, errorOut);
                    fail(newFailure, true);
                }
                break;

            default:
                break;
        }

        // This check runs for every result, including SUCCESS. An exit code of 126 or 127 caused
        // by the file system leads to resubmission instead of COMPLETE, even after a failure has
        // been recorded above.
        if (exitCode != null && failedBecauseOfSlowFileSystem(exitCode))
        {
            resubmitOnSlowFileSystem();
        }
        else
        {
            setStatus(ExecutionStatus.COMPLETE);
        }

        // The job is no longer running on the scheduler, whether it was completed or resubmitted.
        return true;
    }

    public void killed()
    {
        // successful must be set after fail(), which clears it, because FALSE fixes the result as
        // FAILURE regardless of output files.
        fail(new JobKilledException(task, "Job killed"));
        successful = Boolean.FALSE;
        setStatus(ExecutionStatus.COMPLETE);
    }

    /**
     * Create an object to represent the job that ran, for reporting and
     * auditing purposes. Information from the scheduler about the job,
     * if any, is added to it.
     *
     * @return The object to hold job summary information.
     */
    @Override
    public JobSummary createSummary()
    {
        JobSummary summary = super.createSummary();
        // Scheduler details are added only when a result was recorded. reset() clears it for each
        // new attempt.
        if (trackerJobResult != null)
        {
            summary.setExecutionHost(trackerJobResult.executionHost);
            summary.setCpuTime(trackerJobResult.cpuTime);
            summary.setMemoryUsed(trackerJobResult.memoryUsed);
            summary.setExecutionTime(trackerJobResult.start, trackerJobResult.end);
        }
        return summary;
    }
}

package org.cyrelin.workflow.local;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.execution.ProcessFailureException;
import org.cyrelin.workflow.xml2.tasks.Shell;

/**
 * Runs the external program of a task as a process on this machine. The task's shell
 * script is run by the interpreter named for the program's shell, with its standard
 * output and standard error going to the monitor's output and error files. The job
 * succeeds when the process ends with the program's success exit code.
 * <p>
 * {@link #run()} returns once the process has ended and the monitor is
 * {@link ExecutionStatus#COMPLETE}. The job id is the id of the process.
 * <p>
 * This is the prototype Spring bean {@code localTaskMonitor}.
 */
public class LocalTaskMonitor extends ExternalTaskMonitor
{
    /** At most this many lines of the error output are kept with a failure. */
    protected static final int ERROR_LINES_TO_KEEP = 299;

    public LocalTaskMonitor()
    {
    }

    @Override
    public void run()
    {
        // The finally block always sets COMPLETE, so a monitor runs its process at most once. A
        // second call only logs.
        switch (getStatus())
        {
            case RUNNING:
            case COMPLETE:
            case FINALISED:
                logger.error("Cannot re-run a local process monitor. State is " + getStatus());
                return;
            default:
                break;
        }

        Process process = null;
        try
        {
            // These are cleared first so that values from an earlier state are never taken as this
            // run's result. exitCode stays null unless waitFor returns.
            exitCode = null;
            errorOut = null;

            // The order matters. The image is checked and the command line is built before the
            // script is written from it, and all of this happens before the output files are reset
            // and the process starts.
            containerSupport.checkContainerExists();
            containerSupport.createCommandLines();
            containerSupport.writeShellFiles();
            resetOutputFile();
            resetErrorFile();

            if (logger.isInfoEnabled())
            {
                logger.info("Running task " + getName() + " locally:\n" + containerSupport.getMainCommandLine());
            }

            Shell shell = task.getDescriptor().getProgram().getShell();
            // The script is passed to the interpreter as an argument, so it needs no execute
            // permission.
            ProcessBuilder builder = new ProcessBuilder(shell.path, containerSupport.getShellFile().getAbsolutePath());
            builder.redirectOutput(outputFile);
            builder.redirectError(errorFile);

            process = builder.start();
            // The job id and RUNNING are set only once the process exists. A failure before this
            // leaves the status alone until finally sets COMPLETE.
            setJobId(Long.toString(process.pid()));
            setStatus(ExecutionStatus.RUNNING);

            exitCode = process.waitFor();

            int successExitCode = task.getDescriptor().getProgram().getSuccessExitCode();
            if (exitCode.intValue() != successExitCode)
            {
                // The error output is read only on failure, and only up to ERROR_LINES_TO_KEEP
                // lines.
                errorOut = readErrorOutput();
                fail(new ProcessFailureException(task, "Task " + task.getName() + " failed. Exit code = " + exitCode
                    + " (success is " + successExitCode + "). Error output is in " + errorFile.getAbsolutePath() + ".",
                    exitCode, errorOut));
            }
        }
        catch (InterruptedException e)
        {
            logger.error("Interrupted while waiting for task {} to finish.", getName());
            process.destroy();
            fail(e);
            // The interrupt flag is restored after fail, so code further up the thread still sees
            // the interrupt.
            Thread.currentThread().interrupt();
        }
        catch (Throwable e)
        {
            // Anything going wrong before or while starting the process is the task's failure.
            logger.error("Could not run task {}:", getName(), e);
            fail(e);
        }
        finally
        {
            // Always COMPLETE, whether or not the job succeeded.
            setStatus(ExecutionStatus.COMPLETE);
        }
    }

    /**
     * Read what the process wrote to its error file.
     * @return The error output, trimmed, or null if there is none or it cannot be read.
     */
    protected String readErrorOutput()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(errorFile)))
        {
            StringBuilder text = new StringBuilder();
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null)
            {
                // With 299 lines kept, reading a 300th line adds "<truncated>" and stops. A file
                // of exactly 299 lines is kept whole, with no marker.
                if (++count > ERROR_LINES_TO_KEEP)
                {
                    text.append("<truncated>\n");
                    break;
                }
                text.append(line).append('\n');
            }
            // Output that is empty or only whitespace gives null.
            return StringUtils.trimToNull(text.toString());
        }
        catch (IOException e)
        {
            logger.warn("Could not read the error file {}: {}", errorFile.getAbsolutePath(), e.getMessage());
            return null;
        }
    }

    /**
     * A job that was not run has nothing that could have failed. Otherwise the result follows
     * from any failure recorded and the exit code of the process.
     */
    @Override
    protected TestForSuccessResult testForSuccess()
    {
        // A recorded failure outranks everything else. Only without one does a job that did no
        // work count as a success, and a missing exit code count as unknown.
        if (!overallSuccess || hasFailure())
        {
            return TestForSuccessResult.FAILURE;
        }
        if (!hasDoneAnyWork())
        {
            return TestForSuccessResult.SUCCESS;
        }
        if (exitCode == null)
        {
            return TestForSuccessResult.UNKNOWN;
        }
        // The success code is read from the task's descriptor, as in run().
        return exitCode.intValue() == task.getDescriptor().getProgram().getSuccessExitCode()
               ? TestForSuccessResult.SUCCESS
               : TestForSuccessResult.FAILURE;
    }
}

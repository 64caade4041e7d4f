package org.cyrelin.workflow.lsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.execution.InsufficientMemoryException;
import org.cyrelin.workflow.execution.InsufficientWallTimeException;
import org.cyrelin.workflow.execution.JobKilledException;
import org.cyrelin.workflow.execution.TaskMonitor.TestForSuccessResult;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LsfTaskMonitor's reading of the report LSF writes at the top of a job's output file, for a
 * command-line task whose job has run.
 */
public class LsfTaskMonitorReportTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The monitor of a command-line task whose job has run, with its output and error files. */
    private static final class RunJob extends LsfTaskMonitor
    {
        RunJob(File output, File error)
        {
            // These fields hold what a monitor has once its command-line job has run and written
            // its output and error files.
            task = new Task("job", new TaskDescriptor("job", ProgramType.COMMAND_LINE));
            outputFile = output;
            errorFile = error;
            runAttempted = true;
        }

        Integer exitCode()
        {
            return exitCode;
        }
    }

    /** A monitor whose job's output file holds a report of LSF's ending with the given lines. */
    private RunJob reported(String... outcome) throws IOException
    {
        // This mirrors the header of LSF's report. The outcome lines go after the dashed
        // separator, and a resource usage summary follows them.
        List<String> lines = new ArrayList<>(Arrays.asList(
            "Sender: LSF System <lsfadmin@node7>",
            "Subject: Job 42: <job> in cluster <main> Done",
            "",
            "Job <job> was submitted from host <login1> by user <someone> in cluster <main>.",
            "Job was executed on host(s) <node7>, in queue <normal>, as user <someone> in cluster <main>.",
            "------------------------------------------------------------",
            ""));
        lines.addAll(Arrays.asList(outcome));
        lines.addAll(Arrays.asList("", "Resource usage summary:", "", "    CPU time :    0.10 sec."));
        File output = tmp.newFile();
        FileUtils.writeLines(output, StandardCharsets.UTF_8.name(), lines);
        // The error file exists but is empty, so only the output file's report can decide the
        // result.
        return new RunJob(output, tmp.newFile());
    }

    @Test
    public void successAndExitCode() throws Exception
    {
        RunJob done = reported("Successfully completed.");
        assertEquals(TestForSuccessResult.SUCCESS, done.testForSuccessRegularTask());

        RunJob exited = reported("Exited with exit code 3.");
        assertEquals(TestForSuccessResult.FAILURE, exited.testForSuccessRegularTask());
        assertEquals(Integer.valueOf(3), exited.exitCode());

        // With no report written, the result is UNKNOWN rather than FAILURE.
        RunJob noReport = new RunJob(new File(tmp.getRoot(), "not-written.out"), tmp.newFile());
        assertEquals(TestForSuccessResult.UNKNOWN, noReport.testForSuccessRegularTask());
    }

    /**
     * The limits LSF enforces give their own failures, which decide a retry (more memory for the
     * memory limit); these lines also have the form of a kill by the owner, so the order of the
     * checks matters.
     */
    @Test
    public void limitsAndKills() throws Exception
    {
        // Exit code 130 also ends the kill by the owner below, so only the TERM_ line tells a
        // memory limit apart from a kill.
        RunJob memory = reported("TERM_MEMLIMIT: job killed after reaching LSF memory usage limit.", "Exited with exit code 130.");
        assertEquals(TestForSuccessResult.FAILURE, memory.testForSuccessRegularTask());
        assertTrue(memory.getFailure() instanceof InsufficientMemoryException);
        assertTrue(memory.failedBecauseOfMemory());

        RunJob runTime = reported("TERM_RUNLIMIT: job killed after reaching LSF run time limit.", "Exited with exit code 140.");
        assertEquals(TestForSuccessResult.FAILURE, runTime.testForSuccessRegularTask());
        assertTrue(runTime.getFailure() instanceof InsufficientWallTimeException);
        assertFalse(runTime.failedBecauseOfMemory());

        RunJob killed = reported("TERM_OWNER: job killed by owner.", "Exited with exit code 130.");
        assertEquals(TestForSuccessResult.FAILURE, killed.testForSuccessRegularTask());
        assertTrue(killed.getFailure() instanceof JobKilledException);

        // killed() overrides a report that says the job succeeded.
        RunJob killedOnRequest = reported("Successfully completed.");
        killedOnRequest.killed();
        assertFalse("A job killed on request has failed, whatever its report.", killedOnRequest.isSuccessful());
    }
}

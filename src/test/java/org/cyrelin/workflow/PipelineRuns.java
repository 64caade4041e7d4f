package org.cyrelin.workflow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Runs the program the way a user does: {@link PipelineRunner} in its own process, started in a
 * working directory of the test's (paths in meta-data files are relative to it).
 */
public final class PipelineRuns
{
    /** What a run printed and its exit status. */
    public static final class Result
    {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString()
        {
            return "exit " + exitCode + ":\n" + output;
        }
    }

    private PipelineRuns()
    {
    }

    /**
     * Copies a folder of the project (such as "examples/local") into a folder of the test.
     */
    public static File copy(String projectDirectory, File into) throws IOException
    {
        // A relative projectDirectory is resolved against the test process's working directory.
        FileUtils.copyDirectory(new File(projectDirectory), into);
        return into;
    }

    /**
     * Runs the program in the given directory with the given arguments.
     * @param workingDirectory The directory to run in.
     * @param environment Extra environment variables, or null.
     * @param args The program's arguments.
     */
    public static Result run(File workingDirectory, Map<String, String> environment, String... args)
        throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<String>();
        // The child process uses the test's own java and class path, so PipelineRunner and its
        // libraries are found.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(PipelineRunner.class.getName());
        command.addAll(Arrays.asList(args));

        // Output goes to a file, not a pipe. Nothing reads the pipe during waitFor, so a full pipe
        // buffer could block the child.
        File log = File.createTempFile("run", ".log");
        try
        {
            // Standard error is merged into the same file, so the output holds both streams.
            ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory)
                    .redirectErrorStream(true).redirectOutput(log);
            if (environment != null)
            {
                // builder.environment() starts as a copy of this process's environment; the extra
                // variables are added on top of it.
                builder.environment().putAll(environment);
            }
            Process process = builder.start();
            // A hung run fails the test after five minutes instead of blocking the build.
            if (!process.waitFor(5, TimeUnit.MINUTES))
            {
                process.destroyForcibly();
                throw new IllegalStateException("The run did not finish in time.");
            }
            return new Result(process.exitValue(), FileUtils.readFileToString(log, StandardCharsets.UTF_8));
        }
        finally
        {
            // Runs in finally so that the log is deleted even after a timeout. A failed delete is
            // ignored.
            log.delete();
        }
    }

    /**
     * Runs the program in the given directory with the given arguments and no extra environment.
     */
    public static Result run(File workingDirectory, String... args) throws IOException, InterruptedException
    {
        return run(workingDirectory, null, args);
    }
}

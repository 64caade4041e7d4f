package org.cyrelin.workflow.tracking.versions;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tracking.TaskDescriptorUsage;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ExternalProgramVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersionExtraction;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * An extractor of version information from the output of a program, i.e. a
 * {@link ExternalProgramVersion}.
 * <p>
 * This is the class for grabbing version information from the output from the execution of
 * a program defined in the metadata file of the pipeline.
 * </p>
 * <p>
 * The pipeline task may be configured to run in a container. The container to use for the
 * execution is obtained through the {@link #extractorFactory} property.
 * For more information see the documentation of the {@link Versions} class.
 * </p>
 * <p>
 * If the program line gets called for multiple different ways depending on the task configuration,
 * then multiple different command lines will be collected and executed separately.
 * For notes on how this works refer to the comments for the {@link Versions}
 * interface generally, and the {@link Versions#getProgramVersions()} method specifically.
 * </p>
 *
 */
public class ExternalProgramExtractor extends VersionExtractor
{
    /**
     * Casts to ExternalProgramVersion and turns a wrong type into an IllegalArgumentException
     * instead of a ClassCastException.
     */
    @Override
    public Versions extractVersion(TaskDescriptorUsage taskUsage, ProgramVersion version, PipelineConfig fallbackConfig)
    {
        ExternalProgramVersion externalVersion;
        try
        {
            externalVersion = (ExternalProgramVersion) version;
        }
        catch(ClassCastException e)
        {
            throw new IllegalArgumentException("version must be an ExternalProgramVersion");
        }

        return doExtractVersion(taskUsage, externalVersion, fallbackConfig);
    }

    private SimpleVersions doExtractVersion(TaskDescriptorUsage taskUsage, ExternalProgramVersion version, PipelineConfig fallbackConfig)
    {
        TaskDescriptor td = taskUsage.getDescriptor();

        // We have to prepare to run the command line once for each different type of task.
        // It's possible to have different ways of obtaining version information if there are different
        // way to run the tool that is being used.
        Set<String> uniqueCommandLines = new HashSet<>();
        // Counts every task and config pair, even where no command line was created. It is only
        // used in the debug log.
        int combinationCount = 0;

        // Collect the unique command lines over all task + configuration combinations.
        for (Map.Entry<Task, Collection<TaskMonitor>> mapEntry : taskUsage.getTaskMap().entrySet())
        {
            Task task = mapEntry.getKey();

            if (mapEntry.getValue().isEmpty())
            {
                // This task hasn't actually been run. We have to use the default container/config.
                combinationCount += 1;
                createCommandLine(uniqueCommandLines, version, task, fallbackConfig);
            }
            else
            {
                for (TaskMonitor monitor : mapEntry.getValue())
                {
                    combinationCount += 1;
                    createCommandLine(uniqueCommandLines, version, task, monitor.getConfiguration());
                }
            }
        }

        if (uniqueCommandLines.isEmpty())
        {
            logger.error("Could not get version information for task type {}. No configuration could resolve a version.",
                    td.getName());
            // Returns null when no configuration gave a command line. The register treats a null
            // result as no versions.
            return null;
        }

        logger.debug("{} task + pipeline config pairs have resulted in {} unique command lines.",
                combinationCount, uniqueCommandLines.size());

        SimpleVersions versions = new SimpleVersions(version.getName());

        for (String commandLine : uniqueCommandLines)
        {
            // Each distinct command line is run only once, even if many task and config pairs
            // produced it.
            String result = executeAndParseCommandLine(fallbackConfig.getTemporaryDirectory(), td, version, commandLine);
            versions.add(result);
        }

        // Null rather than an empty result when nothing could be extracted.
        return versions.getVersions().isEmpty() ? null : versions;
    }


    /**
     * Creates the command line for running the executable in the version for a particular type of task.
     * <p>
     * The resulting command line is added to the <code>uniqueCommandLines</code> collection.
     * If the command line cannot be created, the problem is logged and nothing is added.
     * </p>
     *
     * @param uniqueCommandLines
     *     The set of command lines to add to.
     * @param version
     *     The version object describing the executable.
     * @param task
     *     The task the command line is for.
     * @param config
     *     The pipeline configuration to use.
     */
    private void createCommandLine(Set<String> uniqueCommandLines, ExternalProgramVersion version, Task task, PipelineConfig config)
    {
        try
        {
            // The executable is expanded as it will run inside the container (true), and then
            // wrapped with the container instructions.
            ContainerExtractor extractor = extractorFactory.forTask(task, config);
            String command =
                    extractor.expandVersionExpression(version.getExecutable(), true);

            command = extractor.addContainerInstructions(command);
            uniqueCommandLines.add(command);
        }
        catch(ExecutionException e)
        {
            logger.debug("Could not get version information for task '{}' of type '{}'.",
                    task.getName(), task.getDescriptor().getName());
            logger.debug(ClassUtils.getShortClassName(e.getClass()) + ": " + e.getMessage());
        }
    }


    /**
     * Perform the retrieval of version information by running the executable specified
     * in the task descriptor, with arguments to retrieve the version.
     *
     * @param tempDir
     *     The directory to write the temporary script to.
     * @param td
     *     The task descriptor the version is for.
     * @param version
     *     The version object describing the target extraction.
     * @param commandLine
     *     The pre-prepared command line to run to get the version information.
     *
     * @return
     *     The version string if one was found, or null otherwise.
     */
    private String executeAndParseCommandLine(File tempDir, TaskDescriptor td,
            ExternalProgramVersion version, String commandLine)
    {
        // Create a temporary shell script containing the command line, and then run it.
        File extractFile;

        // Just make sure the random numbers used in the file name aren't used by two threads at once.
        synchronized(EXTRACT_RANDOM)
        {
            // Pick a file name that doesn't already exist.
            do
            {
                // Gives a six-digit hex suffix from 000000 to ffffff. The check against existing
                // files and the write are both inside the lock, so two threads cannot pick the
                // same name.
                int number = EXTRACT_RANDOM.nextInt(16777216);
                String numberStr =
                        StringUtils.leftPad(Integer.toHexString(number), 6, '0');
                extractFile =
                        new File(tempDir, "extractversion_" + numberStr + ".sh");
            }
            while (extractFile.exists());

            // deleteOnExit is a backstop; the script is deleted explicitly in every path after the
            // write succeeds.
            extractFile.deleteOnExit();

            try (PrintWriter writer = new PrintWriter(new FileWriterWithEncoding(extractFile, StandardCharsets.US_ASCII)))
            {
                writer.println("#!/bin/sh");
                writer.println();
                writer.println(commandLine);
            }
            catch (IOException e)
            {
                logger.warn(
                        "Cannot write temporary script for extracting version information of '{}' "
                        + "from task descriptor '{}': {}",
                        version.getName(), td.getName(), e.getMessage());
                return null;
            }

            // Make the script executable by its owner.
            extractFile.setExecutable(true, true);
        }


        // The output streams are read while the process runs, until it has finished.

        Process process;

        try
        {
            logger.debug("Executing command line to get version of '{}' from task " +
                    "descriptor '{}':", version.getName(), td.getName());
            logger.debug(commandLine);

            // Runs the script directly, so it needs the shebang line and the execute bit set
            // above.
            process = Runtime.getRuntime().exec(extractFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            logger.debug("Could not run program to get the '{}' version.", version.getName());
            logger.debug("Error was:", e);
            extractFile.delete();
            return null;
        }

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        Integer exitCode = null;

        try
        {
            while (true)
            {
                try
                {
                    // Polls for exit every 100 ms and drains both streams on each pass, so a full
                    // pipe buffer does not block the process.
                    exitCode = process.exitValue();
                }
                catch (IllegalThreadStateException e)
                {
                    // If we get the exit code exception, the process hasn't finished.
                    Thread.sleep(100); // Sleep for a tenth of a second.
                }

                // The streams are read once more after the exit code is seen, so output written
                // just before exit is still collected.
                readStreams(process.getInputStream(), stdout, process.getErrorStream(), stderr);

                // Once the process has finished and its output has been read, leave the loop.
                if (exitCode != null)
                    break;
            }
        }
        catch (InterruptedException e)
        {
            // The partial output gives no version; the interrupt is kept for the caller.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (IOException e)
        {
            logger.debug("Could not read output to obtain the '" + version + "' version.");
            logger.debug("Error was:", e);
            return null;
        }
        finally
        {
            // Runs even after an interrupt, which ends the loop early.
            process.destroy();
            extractFile.delete();
        }

        // An unexpected exit code is only warned about; parsing still goes ahead.
        if (exitCode != null && exitCode != version.getExitCode())
        {
            logger.warn("Had an unexpected exit code ({}) for fetching the version of {} program {}",
                    exitCode, td.getName(), version.getName());
            logger.warn("Will try to extract the version information anyway.");
        }

        // Picks stderr or stdout depending on which stream the program prints its version to.
        String programOutput = (version.isStderr() ? stderr.toString() : stdout.toString());

        // See if we need to extract using a RE rule.

        ProgramVersionExtraction extraction = version.getExtraction();
        // With no extraction rule, the whole raw output is the version.
        String result = programOutput;

        if (extraction != null)
        {
            try
            {
                Pattern extractPattern = null;

                if (StringUtils.isNotBlank(extraction.getPattern()))
                {
                    try
                    {
                        extractPattern = Pattern.compile(extraction.getPattern(),
                                (extraction.isCaseSensitive() ?
                                        0 :
                                        (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
                    }
                    catch(PatternSyntaxException e)
                    {
                        logger.warn("Could not compile a regular expression from the extraction "
                                + "pattern for task type " + td.getName());
                        logger.warn("Problem is: " + e.getMessage());
                        logger.warn("Will proceed without a pattern, and will use the whole line.");
                        logger.debug("The pattern compilation exception:", e);
                    }
                }

                // Line numbers start at 1. If the output has fewer lines than the configured line,
                // the result stays as the whole output.
                LineNumberReader reader = new LineNumberReader(new StringReader(programOutput));
                String line;
                while ( ((line = reader.readLine()) != null)
                        && reader.getLineNumber() <= extraction.getLine())
                {
                    if (reader.getLineNumber() == extraction.getLine())
                    {
                        result = line;

                        if (extractPattern != null)
                        {
                            Matcher m = extractPattern.matcher(line);
                            // matches() requires the whole line to fit the pattern; on no match
                            // the whole line is kept.
                            if (m.matches())
                            {
                                int groupIndex = extraction.getGroup();
                                // A group index above groupCount falls back to group 0, the whole
                                // match. For example, group 2 with one capture group uses the full
                                // line.
                                if (m.groupCount() < groupIndex)
                                {
                                    logger.warn("There are fewer capture groups for the extraction pattern '" +
                                            extraction.getPattern() + "' than the group specified (" + extraction.getGroup() + ").");
                                    logger.warn("Using the whole line for the version.");
                                    groupIndex = 0;
                                }
                                result = m.group(groupIndex);
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // There's no real reason why this should happen for a string.
                logger.error("Got an IOException reading from a string: " + e.getMessage());
            }
        }

        return result;
    }
}

package org.cyrelin.workflow.tracking.versions;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tracking.TaskDescriptorUsage;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.RScriptVersion;

/**
 * An extractor of the versions of R packages, i.e. for a {@link RScriptVersion}.
 * <p>
 * The version's name is the name of the package. Its version is asked of R by running
 * <code>Rscript</code> (found on the path), inside the container of each task that used the
 * descriptor where the task has one, so that the version is that of the R the task's scripts
 * run with. Each distinct command line is run once. A package that is not installed gives no
 * version.
 * </p>
 * <p>
 * For more information see the documentation of the {@link Versions} interface.
 * </p>
 */
public class RScriptExtractor extends VersionExtractor
{
    /**
     * The program run to query R.
     */
    private static final String RSCRIPT = "Rscript";

    /**
     * What R allows as a package name: letters, digits and dots, starting with a letter.
     */
    private static final Pattern R_PACKAGE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9.]*");

    /**
     * Casts to RScriptVersion and turns a wrong type into an IllegalArgumentException instead
     * of a ClassCastException.
     */
    @Override
    public Versions extractVersion(TaskDescriptorUsage taskUsage, ProgramVersion version, PipelineConfig fallbackConfig)
    {
        RScriptVersion rVersion;
        try
        {
            rVersion = (RScriptVersion) version;
        }
        catch (ClassCastException e)
        {
            throw new IllegalArgumentException("version must be an RScriptVersion");
        }

        return doExtractVersion(taskUsage, rVersion, fallbackConfig);
    }

    private SimpleVersions doExtractVersion(TaskDescriptorUsage taskUsage, RScriptVersion version, PipelineConfig fallbackConfig)
    {
        String packageName = version.getName();

        // The name goes into a shell command line, so it must be nothing but a package name.
        if (!R_PACKAGE_NAME.matcher(packageName).matches())
        {
            // A rejected name is logged and gives null, and no command is run.
            logger.error("'{}' in task type {} is not the name of an R package.",
                         packageName, taskUsage.getDescriptor().getName());
            return null;
        }

        // For "ggplot2" this is: Rscript -e 'cat(as.character(packageVersion("ggplot2")))'. cat
        // prints the bare version, without R's "[1]" prefix or quotes.
        String rCommand = RSCRIPT + " -e 'cat(as.character(packageVersion(\"" + packageName + "\")))'";

        // Tasks with the same container and configuration give the same command line, so R runs
        // once for them.
        Set<String> uniqueCommandLines = new LinkedHashSet<>();

        for (Map.Entry<Task, Collection<TaskMonitor>> mapEntry : taskUsage.getTaskMap().entrySet())
        {
            Task task = mapEntry.getKey();

            if (mapEntry.getValue().isEmpty())
            {
                uniqueCommandLines.add(createCommandLine(rCommand, task, fallbackConfig));
            }
            else
            {
                for (TaskMonitor monitor : mapEntry.getValue())
                {
                    uniqueCommandLines.add(createCommandLine(rCommand, task, monitor.getConfiguration()));
                }
            }
        }

        SimpleVersions versions = new SimpleVersions(packageName, PackageType.R_PACKAGE);

        for (String commandLine : uniqueCommandLines)
        {
            // Each run gives one version string, or null when it failed.
            versions.add(runCommandLine(commandLine, packageName));
        }

        // Null rather than an empty result when nothing could be extracted.
        return versions.getVersions().isEmpty() ? null : versions;
    }

    /**
     * Wrap the R command in the instructions for running it in the task's container, if any.
     */
    private String createCommandLine(String rCommand, Task task, PipelineConfig config)
    {
        ContainerExtractor extractor = extractorFactory.forTask(task, config);
        return extractor.addContainerInstructions(rCommand);
    }

    /**
     * Run a command line with the shell and return what it printed.
     *
     * @return The standard output of the command, or null if it could not be run or did
     * not succeed.
     */
    private String runCommandLine(String commandLine, String packageName)
    {
        logger.debug("Executing command line to get the version of R package '{}':", packageName);
        logger.debug(commandLine);

        Process process;
        try
        {
            // The shell reads the quoting and any container wrapping in the command line, so a
            // Unix-like /bin/sh is needed.
            process = new ProcessBuilder("/bin/sh", "-c", commandLine).start();
        }
        catch (IOException e)
        {
            logger.warn("Could not run R to get the version of package '{}': {}", packageName, e.getMessage());
            return null;
        }

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        // Null means the process has not yet been seen to exit.
        Integer exitCode = null;

        try
        {
            while (exitCode == null)
            {
                try
                {
                    // This throws IllegalThreadStateException while the process runs. Polling
                    // instead of waitFor leaves room to drain the pipes between checks. There is
                    // no time limit: the loop ends only on exit or interrupt.
                    exitCode = process.exitValue();
                }
                catch (IllegalThreadStateException e)
                {
                    // Still running.
                    Thread.sleep(100);
                }

                // Drained on every pass, and once more after the exit is seen.
                readStreams(process.getInputStream(), stdout, process.getErrorStream(), stderr);
            }
        }
        catch (InterruptedException e)
        {
            logger.warn("Interrupted while getting the version of R package '{}'.", packageName);
            // The interrupt flag is restored so the caller still sees it.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (IOException e)
        {
            logger.warn("Could not read the output of R for the version of package '{}': {}", packageName, e.getMessage());
            return null;
        }
        finally
        {
            // This runs on every path, so an interrupted or failed read does not leave R running.
            process.destroy();
        }

        // A package that is not installed makes packageVersion raise an error, and Rscript then
        // exits non-zero.
        if (exitCode != 0)
        {
            logger.warn("Could not get the version of R package '{}' (exit code {}): {}",
                        packageName, exitCode, StringUtils.trim(stderr.toString()));
            return null;
        }

        // Returned untrimmed, exactly as printed.
        return stdout.toString();
    }
}

package org.cyrelin.workflow.tracking.versions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tracking.TaskDescriptorUsage;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.FileVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.RegularExpressionExtraction;

/**
 * An extractor of version information from the name of a file, i.e. for a {@link FileVersion}.
 * <p>
 * The path of the version is expanded with the configuration of each task that used the
 * descriptor (or the fallback configuration for a task that has not run), outside any
 * container. If the last part of the path holds the wildcards <code>*</code> or
 * <code>?</code>, every file of the directory that matches it is used. A file that exists is
 * taken at its real location, with symbolic links followed, so a link such as
 * <code>current</code> gives the name of the installation it points to.
 * </p>
 * <p>
 * The version is found by searching the file's name with the version's name pattern, and
 * failing that its whole path. The pattern's group (the whole match by default) is the
 * version; the search is case insensitive unless the pattern says otherwise. Without a
 * pattern the file's name is the version.
 * </p>
 * <p>
 * For more information see the documentation of the {@link Versions} interface.
 * </p>
 */
public class FileExtractor extends VersionExtractor
{
    /**
     * Casts to FileVersion and turns a wrong type into an IllegalArgumentException instead of
     * a ClassCastException.
     */
    @Override
    public Versions extractVersion(TaskDescriptorUsage taskUsage, ProgramVersion version, PipelineConfig fallbackConfig)
    {
        FileVersion fileVersion;
        try
        {
            fileVersion = (FileVersion) version;
        }
        catch (ClassCastException e)
        {
            throw new IllegalArgumentException("version must be a FileVersion");
        }

        return doExtractVersion(taskUsage, fileVersion, fallbackConfig);
    }

    private SimpleVersions doExtractVersion(TaskDescriptorUsage taskUsage, FileVersion version, PipelineConfig fallbackConfig)
    {
        // The path is expanded once per monitor, or once with the fallback config for a task
        // that never ran. Each distinct path is examined once.
        Set<String> paths = new LinkedHashSet<>();

        for (Map.Entry<Task, Collection<TaskMonitor>> mapEntry : taskUsage.getTaskMap().entrySet())
        {
            Task task = mapEntry.getKey();

            if (mapEntry.getValue().isEmpty())
            {
                addPath(paths, version, task, fallbackConfig);
            }
            else
            {
                for (TaskMonitor monitor : mapEntry.getValue())
                {
                    addPath(paths, version, task, monitor.getConfiguration());
                }
            }
        }

        // Compiled once and used for every file found.
        Pattern pattern = compilePattern(version.getFilenamePattern(), taskUsage);

        SimpleVersions result = new SimpleVersions(version.getName());
        for (String path : paths)
        {
            for (File file : findFiles(path))
            {
                // Null here when the pattern matches neither the name nor the path of the file.
                result.add(versionFromFile(file, pattern, version.getFilenamePattern()));
            }
        }

        // Null rather than an empty result when nothing could be extracted.
        return result.getVersions().isEmpty() ? null : result;
    }

    /**
     * Expand the path of the version with a task's configuration and add it to the set. A
     * failed expansion is logged and nothing is added.
     */
    private void addPath(Set<String> paths, FileVersion version, Task task, PipelineConfig config)
    {
        try
        {
            ContainerExtractor extractor = extractorFactory.forTask(task, config);
            // The file is looked at here, so the path is expanded as it is outside any container.
            paths.add(extractor.expandVersionExpression(version.getPath(), false).trim());
        }
        catch (ExecutionException e)
        {
            logger.error("Could not expand the path of '{}' for task '{}' of type '{}'.",
                         version.getName(), task.getName(), task.getDescriptor().getName());
            logger.error(ClassUtils.getShortClassName(e.getClass()) + ": " + e.getMessage());
        }
    }

    /**
     * Compile the name pattern.
     *
     * @return The pattern, or null if there is none or it is not a valid regular expression.
     */
    private Pattern compilePattern(RegularExpressionExtraction extraction, TaskDescriptorUsage taskUsage)
    {
        if (extraction == null || StringUtils.isBlank(extraction.getPattern()))
        {
            return null;
        }
        try
        {
            return Pattern.compile(extraction.getPattern(),
                    extraction.isCaseSensitive() ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
        catch (PatternSyntaxException e)
        {
            logger.warn("Could not compile a regular expression from the file name pattern for task type "
                        + taskUsage.getDescriptor().getName());
            logger.warn("Problem is: " + e.getMessage());
            logger.warn("Will proceed without a pattern, and will use the whole file name.");
            return null;
        }
    }

    /**
     * Find the files a path names. A path whose last part holds wildcards gives the matching
     * files of its directory, in name order; otherwise the path itself, whether or not it
     * exists.
     */
    private List<File> findFiles(String path)
    {
        File file = new File(path);
        String name = file.getName();

        if (name.indexOf('*') >= 0 || name.indexOf('?') >= 0)
        {
            // getAbsoluteFile gives a relative pattern such as "tool-*" the current directory as
            // its parent; the plain relative File would have a null parent.
            File directory = file.getAbsoluteFile().getParentFile();
            FileFilter filter = new WildcardFileFilter(name);
            // listFiles returns null when the directory is missing or cannot be read, which counts
            // as no match.
            File[] matches = directory.listFiles(filter);
            if (matches == null || matches.length == 0)
            {
                logger.warn("No file matches {}.", path);
                return Collections.emptyList();
            }
            // Sorting compares path strings, so "tool-1.10" comes before "tool-1.9".
            Arrays.sort(matches);
            return Arrays.asList(matches);
        }

        // A path without wildcards is returned even if it does not exist; its name can still give
        // a version.
        return Collections.singletonList(file);
    }

    /**
     * Take the version from a file's name, or failing that its path.
     *
     * @return The version, or null if the pattern matches neither.
     */
    private String versionFromFile(File file, Pattern pattern, RegularExpressionExtraction extraction)
    {
        // toRealPath fails for a missing file, so only existing files are resolved; a missing one
        // keeps the path as given.
        if (file.exists())
        {
            try
            {
                // For example, "/opt/tool/current" linking to "/opt/tool/2.1" resolves to the name
                // "2.1".
                file = file.toPath().toRealPath().toFile();
            }
            catch (IOException e)
            {
                logger.debug("Cannot resolve the real path of {}: {}", file.getPath(), e.getMessage());
            }
        }

        if (pattern == null)
        {
            return file.getName();
        }

        Matcher m = pattern.matcher(file.getName());
        // find() lets the pattern match any part of the name. Falling back to the path lets it
        // match a directory: for "/opt/tool-2.1/bin/tool" and the pattern \d+\.\d+, the name fails
        // and the path gives "2.1".
        if (!m.find())
        {
            m = pattern.matcher(file.getPath());
            if (!m.find())
            {
                logger.warn("The pattern '{}' matches neither the name nor the path of {}.",
                            extraction.getPattern(), file.getPath());
                return null;
            }
        }

        int groupIndex = extraction.getGroup();
        if (m.groupCount() < groupIndex)
        {
            logger.warn("There are fewer capture groups for the file name pattern '" +
                        extraction.getPattern() + "' than the group specified (" + groupIndex + ").");
            logger.warn("Using the whole match for the version.");
            groupIndex = 0;
        }
        // A group that took no part in the match gives null.
        return m.group(groupIndex);
    }
}

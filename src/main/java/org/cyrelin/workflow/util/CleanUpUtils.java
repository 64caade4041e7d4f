package org.cyrelin.workflow.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.ExpressionException;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.CleanUp;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CleanUpUtils
{

    private static Logger logger = LoggerFactory.getLogger(CleanUpUtils.class);
    private static FileFinder finder = new FileFinder();

    /**
     * Deletes depth-first. Symbolic links are removed and never followed, and a missing file is
     * not an error.
     */
    public static void recursiveDelete(File file, boolean force) throws IOException
    {
        // Duplicates some of the FileUtils.forceDelete() method but
        // exposes a force option.

        Path path = file.toPath();
        // NOFOLLOW_LINKS makes a dangling link count as existing, so the link itself still gets
        // deleted.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
        {
            return;
        }
        boolean isDir = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);

        // Make sure we can write to the file if it is not a symlink.
        // Don't want to blindly make changes to links'
        // permissions since they are likely to be somewhere significant.
        if (force && !Files.isSymbolicLink(path))
        {
            // This has to happen before listing. A directory needs read and execute to be listed
            // and write to have its children removed. Only the owner's bits are changed.
            file.setReadable(true, true);
            file.setWritable(true, true);
            if (isDir)
            {
                file.setExecutable(true, true);
            }
        }

        if (isDir)
        {
            List<Path> contents;
            try (Stream<Path> listing = Files.list(path))
            {
                contents = listing.collect(Collectors.toList());
            }
            // Only the last failure is rethrown. Throwing here also stops the delete of a
            // directory that could not be emptied.
            IOException fail = null;
            for (Path p : contents)
            {
                try
                {
                    recursiveDelete(p.toFile(), force);
                }
                catch (IOException e)
                {
                    // Delay until the end so as much as possible can be deleted.
                    fail = e;
                }
            }
            if (fail != null)
            {
                throw fail;
            }
        }

        // If there is a symlink to a directory, then this will
        // just delete the link and none of what it points to.
        Files.delete(path);
    }

    public static void runCleanUps(TaskContainer container, PipelineConfig config,
            boolean successful)
    {
        // The container's name is used only as a label in log messages.
        runCleanUps(container, container.getName(), config, successful);
    }

    public static void runCleanUps(TaskContainer container, String name, PipelineConfig config,
            boolean successful)
    {
        for (CleanUp clean : container.getCleanUps())
        {
            // This is here for later, in case the exception is thrown
            // by config.formatString().
            String path = "";
            // Each clean-up has its own try, so one failure is logged and the remaining clean-ups
            // still run.
            try
            {
                if (StringUtils.isNotEmpty(clean.getPath()))
                {
                    if (successful || !clean.isSuccessOnly())
                    {
                        path = config.formatString(clean.getPath());
                        List<File> matches = finder.findFiles(path, FilenamePattern.WILDCARD, TaskVariableSet.INPUT);

                        for (File file : matches)
                        {
                            // A match can already be gone because it sat inside a directory
                            // deleted earlier in this loop.
                            if (file.exists())
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Removing {} found by path {} listed in {} for clean up.",
                                            file.getAbsolutePath(), path, name);
                                }
                                recursiveDelete(file, clean.isForce());
                            }
                        }
                    }
                }
            }
            catch (ExpressionException e)
            {
                // Expansion failures get their own message because path is still empty at that
                // point.
                logger.warn("Could not expand the clean up path {}: {}", clean.getPath(), e.getMessage());
            }
            catch (Exception e)
            {
                logger.warn("Error while cleaning up {}: {}", path, e.getMessage());
                logger.debug("Full stack trace:", e);
            }
        }
    }

    private CleanUpUtils()
    {
        // Static utility class doesn't get instantiated.
    }
}

/*
 * Creates one directory when the task executes, failing with a configuration error if none was
 * set. The path and its parent are checked first, and with recursive set, missing ancestors are
 * created from the top down before the target. An existing directory is left as it is.
 */
package org.cyrelin.workflow.tools.tasks;

import java.io.File;
import java.io.IOException;

import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class Mkdir extends AbstractJavaTask
{
    protected File directory;

    /**
     * Defaults to false, so a missing parent is an error unless this is set.
     */
    protected boolean recursive;

    public void setDirectory(File directory)
    {
        this.directory = directory;
    }

    public void setRecursive(boolean recursive)
    {
        this.recursive = recursive;
    }

    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        if (directory == null)
        {
            throw new ConfigurationErrorException(task, "directory has not been set");
        }

        mkdir(directory);
        logger.info("Created directory {}", directory.getAbsolutePath());
    }

    /**
     * An existing directory needs no work, while an existing non-directory at dir or at its parent
     * is rejected.
     */
    private void mkdir(File dir) throws IOException, InterruptedException
    {
        if (dir.exists())
        {
            if (!dir.isDirectory())
            {
                throw new IOException(dir.getAbsolutePath() + " already exists and is not a directory.");
            }
        }
        else
        {
            // The absolute form gives a relative path such as "out" a parent to check.
            File parent = dir.getAbsoluteFile().getParentFile();
            if (parent.exists())
            {
                if (!parent.isDirectory())
                {
                    throw new IOException(parent.getAbsolutePath() + " already exists and is not a directory.");
                }
                if (!parent.canWrite())
                {
                    throw new IOException(parent.getAbsolutePath() + " cannot be written to.");
                }
            }
            else
            {
                if (recursive)
                {
                    // For a/b/c with only a present, this call creates a/b before a/b/c is made
                    // below.
                    mkdir(parent);
                }
                else
                {
                    throw new IOException("Parent directory " + parent.getAbsolutePath() + " does not exist.");
                }
            }
            if (!dir.mkdir())
            {
                // Wait briefly, then check whether the directory exists after all.
                Thread.sleep(500L);
                // Checking isDirectory rather than exists still fails if a plain file appeared in
                // the meantime.
                if (!dir.isDirectory())
                {
                    throw new IOException("Failed to create directory " + dir.getAbsolutePath());
                }
            }
        }
    }
}

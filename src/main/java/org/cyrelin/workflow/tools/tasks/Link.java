package org.cyrelin.workflow.tools.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

/**
 * Generate symbolic or hard links.
 */
public class Link extends AbstractJavaTask
{
    protected File source;
    protected File link;

    protected boolean symbolic;
    /**
     * Symbolic links are relative by default. This setting has no effect on hard links.
     */
    protected boolean relative = true;
    protected boolean force;


    public void setSource(File source)
    {
        this.source = source;
    }

    public void setLink(File link)
    {
        this.link = link;
    }

    public void setSymbolic(boolean symbolic)
    {
        this.symbolic = symbolic;
    }

    public void setRelative(boolean relative)
    {
        this.relative = relative;
    }

    public void setForce(boolean force) {
        this.force = force;
    }


    /* (non-Javadoc)
     * @see org.cyrelin.workflow.tasks.AbstractJavaTask#execute(org.cyrelin.workflow.execution.TaskMonitor)
     */
    @Override
    public void execute(TaskMonitor taskMonitor)
    throws Throwable
    {
        if (source == null) {
            throw new ConfigurationErrorException(task, "source file has not been set");
        }

        if (link == null) {
            throw new ConfigurationErrorException(task, "target link has not been set");
        }

        Path sourcePath = source.toPath();
        Path linkPath = link.toPath();

        // Without force, an existing path makes link creation fail. NOFOLLOW_LINKS makes a
        // dangling symlink count as existing, and tests the link itself rather than its target.
        if (force && Files.exists(linkPath, LinkOption.NOFOLLOW_LINKS))
        {
            // Symbolic link or regular file but not a directory.
            if (Files.isDirectory(linkPath, LinkOption.NOFOLLOW_LINKS))
            {
                throw new IOException("Target for link " + linkPath + " is an existing directory.");
            }
            
            logger.warn("Removing existing link/file {}", linkPath);
            // This deletes the link or file itself, not what a symlink points to.
            link.delete();
        }

        if (symbolic)
        {
            // Normalising removes "." and ".." segments before relativising.
            Path createPath = sourcePath.normalize();

            if (relative)
            {
                // The path is relative to the link's directory: a source /a/b/f with link /a/c/l
                // gives ../b/f. Relative paths are taken from the working directory, so a link
                // given as a bare file name is in it.
                createPath = linkPath.toAbsolutePath().getParent().relativize(createPath.toAbsolutePath());
            }

            Path created = Files.createSymbolicLink(linkPath, createPath);

            logger.info("Created {} symbolic link to {} as {}", relative ? "relative" : "", sourcePath, created);
        }
        else
        {
            // A hard link uses the source path as given, and the relative setting is ignored.
            Path created = Files.createLink(linkPath, sourcePath);
            logger.info("Created hard link to {} as {}", sourcePath, created);
        }
    }
}

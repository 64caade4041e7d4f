package org.cyrelin.workflow.execution.container;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.UndefinedTaskVariableException;
import org.cyrelin.workflow.xml2.pipeline.Argument;

/**
 * Support for tasks that do not run in a container. Paths are used as they are on the host,
 * and the shell script holds just the task's command line.
 * <p>
 * This is the Spring bean {@code noContainerSupport}, which must be of prototype scope.
 */
public class NoContainerSupport extends ContainerSupport
{
    /** The command line of the task, built by createCommandLines(). */
    protected String mainCommandLine;

    /** The shell script running the command line, created by writeShellFiles(). */
    protected File shellFile;

    public NoContainerSupport()
    {
    }

    @Override
    public void createCommandLines() throws UndefinedTaskVariableException
    {
        // Container subclasses override remapCommandLine, so this same call wraps the command for
        // a container. Here it returns the line unchanged.
        mainCommandLine = remapCommandLine(createMainCommandLine());
    }

    /**
     * A new script is created the first time, and again whenever the previous one has gone.
     */
    @Override
    public void writeShellFiles() throws IOException, ExecutionException
    {
        // createCommandLines must run first, or the script is written while mainCommandLine is
        // still null. The content is written on every call, including into an existing file.
        if (shellFile == null || !shellFile.exists())
        {
            shellFile = createShellFile();
        }
        writeTaskShellFile(shellFile, mainCommandLine);
    }

    @Override
    public void cleanUp(boolean deleteFiles)
    {
        // The file is kept unless deleteFiles is set, and the debug line appears only when the
        // delete succeeded. shellFile is not cleared, so getShellFile still gives the path.
        if (deleteFiles && shellFile != null && shellFile.delete())
        {
            logger.debug("Deleted shell script {}", shellFile.getAbsolutePath());
        }
    }

    /**
     * The script is removed, so that the next attempt writes a new one.
     */
    @Override
    public void cleanUpForRetry()
    {
        // Clearing the field makes writeShellFiles create a fresh script even if the delete failed
        // and the old file is still there.
        if (shellFile != null)
        {
            shellFile.delete();
            shellFile = null;
        }
    }

    @Override
    public String getMainCommandLine()
    {
        return mainCommandLine;
    }

    @Override
    public File getShellFile()
    {
        return shellFile;
    }

    @Override
    public File[] remappedInputOutput(File[] filesInPipelinePath)
    {
        return filesInPipelinePath;
    }

    @Override
    public Object remappedArgument(Argument argument, Object pipelineValue)
    {
        return pipelineValue;
    }

    @Override
    public File remappedFile(File fileInPipelinePath)
    {
        return fileInPipelinePath;
    }

    @Override
    public String remapCommandLine(String commandLine)
    {
        return commandLine;
    }

    /**
     * Writes the monitor's own scheduler instructions, if it has any.
     */
    @Override
    protected void writeSchedulerInstructions(PrintWriter out)
    {
        monitor.writeSchedulerInstructions(out);
    }
}

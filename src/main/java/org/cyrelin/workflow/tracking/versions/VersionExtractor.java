package org.cyrelin.workflow.tracking.versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.tracking.TaskDescriptorUsage;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractorFactory;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for the classes that find the version of the software named by one kind of
 * <code>ProgramVersion</code> in a task descriptor.
 * <p>
 * Each extractor is registered with the version tracking register under the
 * <code>ProgramVersion</code> class it handles. Extraction happens at the end of the
 * pipeline, for every task that used the descriptor: with the configuration of each of the
 * task's monitors, or with the fallback configuration if the task was never run.
 * </p>
 */
public abstract class VersionExtractor
{
    /**
     * Random number source for naming temporary files. Also the lock held while a name is
     * picked and the file created, so two threads never take the same name.
     */
    protected static final Random EXTRACT_RANDOM = new Random();

    /**
     * Logger.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Factory for the container extractors that expand expressions and command lines
     * for a task, inside or outside the task's container.
     */
    @Autowired
    protected ContainerExtractorFactory extractorFactory;

    /**
     * Find the versions of the software described by a program version for all the
     * uses of a task descriptor.
     *
     * @param usage The record of the tasks and monitors that used the task descriptor.
     * @param version The program version to extract. Must be of the type this extractor
     * is for.
     * @param fallbackConfig The pipeline configuration to use for tasks that have not
     * been run.
     *
     * @return The versions found, or null if none could be found.
     */
    public abstract Versions extractVersion(TaskDescriptorUsage usage, ProgramVersion version, PipelineConfig fallbackConfig);

    /**
     * Append to the two buffers whatever can be read from a process's output and error
     * streams without blocking. Called repeatedly while the process runs, it drains both
     * streams so that neither pipe fills up and stalls the process.
     *
     * @param stdout The process's standard output.
     * @param out The buffer for standard output.
     * @param stderr The process's standard error.
     * @param err The buffer for standard error.
     *
     * @throws IOException if reading from either stream fails.
     */
    protected void readStreams(InputStream stdout, StringBuilder out, InputStream stderr, StringBuilder err)
    throws IOException
    {
        // Only bytes already available are read, so neither call blocks. Standard output is
        // drained first.
        readAvailable(stdout, out);
        readAvailable(stderr, err);
    }

    private void readAvailable(InputStream in, StringBuilder buffer) throws IOException
    {
        int available;
        // available() is 0 when nothing is buffered, and the method then returns instead of
        // waiting. Output still in the pipe after exit is read on the final pass.
        while ((available = in.available()) > 0)
        {
            // The buffer is sized to what is available, so one read usually takes it all.
            byte[] bytes = new byte[available];
            int read = in.read(bytes);
            // -1 marks the end of the stream.
            if (read < 0)
            {
                break;
            }
            // Decoded with the platform's default charset.
            buffer.append(new String(bytes, 0, read, Charset.defaultCharset()));
        }
    }
}

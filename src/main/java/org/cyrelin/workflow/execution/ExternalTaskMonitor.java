package org.cyrelin.workflow.execution;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.container.ContainerSupport;
import org.cyrelin.workflow.execution.container.ContainerSupportFactory;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Resources;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for monitors of tasks that run an external program, of program type command line
 * or external Java. The program is run through a generated shell script, possibly inside
 * a container; the {@link ContainerSupport} for the task's container (or lack of one)
 * builds the command line, writes the script and maps paths to the container's view.
 * <p>
 * The standard output and standard error of the job go to the files given by
 * {@link #getOutputFile()} and {@link #getErrorFile()}, in the job output directory.
 * <p>
 * Besides the variables set by {@link TaskMonitor}, these monitors set the memory variables
 * {@code task.memory.kb}, {@code task.memory.mb} and {@code task.memory.gb}, and for the
 * command lines of Java programs {@code jvmMemoryArguments} and {@code task.javamemory.kb},
 * {@code .mb} and {@code .gb}.
 * <p>
 * The memory, processors and wall time of the job come from the task's {@link Resources},
 * or else the pipeline's default resources. A job that runs out of memory may be given
 * twice as much again, up to the maximum memory of those resources.
 */
public abstract class ExternalTaskMonitor extends TaskMonitor
{
    /** The memory given to a job when nothing asks for more: 512 MB. */
    protected static final long DEFAULT_MEMORY_KILOBYTES = 512L * 1024L;

    /** The memory a Java virtual machine needs beyond its heap: 64 MB. */
    protected static final long DEFAULT_JVM_OVERHEAD_KILOBYTES = 64L * 1024L;

    /** Numbers the monitors so that jobs of the same name do not share output and error files. */
    private static final AtomicLong JOB_FILE_NUMBER = new AtomicLong();

    /**
     * Creates the container support in configure().
     */
    @Autowired
    protected ContainerSupportFactory containerSupportFactory;

    /** Builds the command line and the shell script, and maps paths for a container. */
    protected ContainerSupport containerSupport;

    /** The view of this monitor given to the container support. */
    protected final Internals internals = new Internals();

    /** The number in the names of this monitor's output and error files. */
    private final long jobFileNumber = JOB_FILE_NUMBER.incrementAndGet();

    /** The directory the output and error files go in; the temporary directory if null. */
    protected File jobOutputDirectory;

    /** The file receiving the standard output of the job. */
    protected File outputFile;

    /** The file receiving the standard error of the job. */
    protected File errorFile;

    /** The exit code of the job's process, null until known. */
    protected Integer exitCode;

    /** What the job wrote to its error output, kept when the job fails. */
    protected String errorOut;

    /** The memory given to the job, in kilobytes. */
    protected long currentMemoryKilobytes = DEFAULT_MEMORY_KILOBYTES;

    /** The most memory the job may be given, in kilobytes. */
    protected long maximumMemoryKilobytes;

    /** Whether the memory has been increased since the first attempt. */
    protected boolean memoryIncreased;

    /** The memory a Java program needs beyond its heap, in kilobytes. */
    protected long jvmOverheadKilobytes = DEFAULT_JVM_OVERHEAD_KILOBYTES;

    protected ExternalTaskMonitor()
    {
    }

    /**
     * Sets the memory variables before the rest of the configuration, so that pipeline and
     * task variables can refer to them, then creates the container support for the task.
     */
    @Override
    protected void configure()
        throws ExecutionException
    {
        // Resources give memory in megabytes. With no setting in the task or the pipeline
        // defaults, the job keeps the 512 MB default.
        Integer memory = getResource(Resources::getMemory);
        if (memory != null)
        {
            // The long literal makes the product long, so large values cannot overflow int: 2048
            // MB becomes 2,097,152 KB.
            currentMemoryKilobytes = memory * 1024L;
        }
        Integer maximumMemory = getResource(Resources::getMaximumMemory);
        // With no maximum given, the maximum equals the starting memory and canIncreaseMemory() is
        // false; the same holds for a maximum below the start.
        maximumMemoryKilobytes = maximumMemory != null ? maximumMemory * 1024L : currentMemoryKilobytes;
        setMemoryVariables();

        super.configure();

        // Until configure() has run, containerSupport is null, so clean-up, remapping and
        // getShellFile() depend on it having run.
        containerSupport = containerSupportFactory.forTaskMonitor(internals);
    }

    /**
     * Get a setting of the task's resources, or else of the pipeline's default resources.
     * @param setting The getter of the setting.
     * @return The setting, or null if neither gives it.
     */
    private Integer getResource(Function<Resources, Integer> setting)
    {
        // Each setting falls back on its own: a task giving only memory still takes processors and
        // wall time from the defaults.
        Integer value = setting.apply(task.getResources());
        return value != null ? value : setting.apply(pipelineConfig.getCurrentPipelineDefinition().getDefaultResources());
    }

    /**
     * Sets the variables for the memory of the job and of a Java program.
     */
    protected void setMemoryVariables()
    {
        // Rounds up to whole megabytes: 1,500 KB gives 2 MB, 1,024 KB gives 1 MB.
        long memoryMb = (currentMemoryKilobytes + 1023L) / 1024L;
        pipelineConfig.setVariable("task.memory.kb", currentMemoryKilobytes);
        pipelineConfig.setVariable("task.memory.mb", memoryMb);
        // Rounds up to whole gigabytes of 1,048,576 KB: 524,288 KB (512 MB) gives 1 GB, 1,048,577
        // KB gives 2 GB.
        pipelineConfig.setVariable("task.memory.gb", (currentMemoryKilobytes + 1048575L) / 1048576L);
        // Runs on every memory change, so the Java variables follow increaseMemory() as well.
        setJvmMemoryRequirements();
    }

    /**
     * Sets the variables for the memory of a Java program. Here the whole memory of the job
     * is the heap, rounded up to whole megabytes.
     */
    protected void setJvmMemoryRequirements()
    {
        long memoryMb = (currentMemoryKilobytes + 1023L) / 1024L;
        // {0} appears twice so the initial and maximum heap are equal: 512 MB gives "-Xms512m
        // -Xmx512m". The argument is a String, so MessageFormat adds no digit grouping such as
        // "2,048".
        pipelineConfig.setVariable("jvmMemoryArguments", MessageFormat.format("-Xms{0} -Xmx{0}", memoryMb + "m"));
        pipelineConfig.setVariable("task.javamemory.kb", currentMemoryKilobytes);
        pipelineConfig.setVariable("task.javamemory.mb", memoryMb);
        pipelineConfig.setVariable("task.javamemory.gb", (currentMemoryKilobytes + 1048575L) / 1048576L);
    }

    @Override
    public long getCurrentMemory()
    {
        return currentMemoryKilobytes;
    }

    @Override
    public boolean canIncreaseMemory()
    {
        return currentMemoryKilobytes < maximumMemoryKilobytes;
    }

    /**
     * Doubles the memory of the job, up to its maximum, and sets the memory variables for the
     * next attempt.
     */
    @Override
    public long increaseMemory()
    {
        // With 512 MB and a maximum of 1.5 GB: 524,288 KB doubles to 1,048,576, then stops at the
        // cap of 1,572,864, after which canIncreaseMemory() is false.
        currentMemoryKilobytes = Math.min(2L * currentMemoryKilobytes, maximumMemoryKilobytes);
        // Stays true once set; nothing here clears it.
        memoryIncreased = true;
        setMemoryVariables();
        return currentMemoryKilobytes;
    }

    @Override
    public int getNumberOfProcessors()
    {
        Integer processors = getResource(Resources::getProcessors);
        // Falls back to the TaskMonitor value only when neither the task nor the pipeline defaults
        // give processors.
        return processors != null ? processors : super.getNumberOfProcessors();
    }

    @Override
    public int getWallTime()
    {
        Integer wallTime = getResource(Resources::getWallTime);
        return wallTime != null ? wallTime : super.getWallTime();
    }

    /**
     * Whether the task runs an external Java program rather than a plain command line.
     * @return true for program type external Java.
     */
    public boolean isExternalJavaProgram()
    {
        return task.getDescriptor().getProgram().getType() == ProgramType.EXTERNAL_JAVA;
    }

    /**
     * Set the directory for the output and error files of the job.
     * @param jobOutputDirectory The directory, or null for the temporary directory.
     */
    public void setJobOutputDirectory(File jobOutputDirectory)
    {
        this.jobOutputDirectory = jobOutputDirectory;
    }

    public File getOutputFile()
    {
        return outputFile;
    }

    public File getErrorFile()
    {
        return errorFile;
    }

    /**
     * Set the file for the standard output of the job, "&lt;job name&gt;.&lt;number&gt;.out"
     * in the job output directory.
     */
    protected void resetOutputFile()
    {
        // The number is fixed when the monitor is created, so calling this again for a retry gives
        // the same file unless the name or directory has changed.
        outputFile = getJobFile(".out");
    }

    /**
     * Set the file for the standard error of the job, "&lt;job name&gt;.&lt;number&gt;.error"
     * in the job output directory.
     */
    protected void resetErrorFile()
    {
        errorFile = getJobFile(".error");
    }

    private File getJobFile(String suffix)
    {
        // The directory is read at each call, so setting it after the files are named only takes
        // effect at the next reset.
        File directory = jobOutputDirectory != null ? jobOutputDirectory : pipelineConfig.getTemporaryDirectory();
        // A separator in the job name would put the file in another directory.
        String name = getName().replace('/', '_').replace(File.separatorChar, '_');
        // A job named "align/sample" on monitor number 7 gets "align_sample.7.out".
        return new File(directory, name + "." + jobFileNumber + suffix);
    }

    /**
     * Write instructions for a scheduler at the top of the job's shell script, straight after
     * the interpreter line. Nothing is written by default.
     * @param out The writer of the shell script.
     */
    protected void writeSchedulerInstructions(PrintWriter out)
    {
    }

    /**
     * Also removes the shell script, unless files are never to be deleted.
     */
    @Override
    protected void doCleanUp()
    {
        super.doCleanUp();
        containerSupport.cleanUp(performCleanUps);
    }

    @Override
    protected void doCleanUpForRetry()
    {
        super.doCleanUpForRetry();
        containerSupport.cleanUpForRetry();
    }

    /**
     * The shell script that runs this monitor's task.
     * @return The script file.
     */
    public File getShellFile()
    {
        return containerSupport.getShellFile();
    }

    @Override
    public Object remapArgumentValue(Argument arg, Object value)
    {
        return containerSupport.remappedArgument(arg, value);
    }

    @Override
    public String remapCommandLine(String commandLine)
    {
        return containerSupport.remapCommandLine(commandLine);
    }

    @Override
    public File remapFile(File file)
    {
        return containerSupport.remappedFile(file);
    }

    /**
     * The parts of an external task monitor that its {@link ContainerSupport} works with:
     * the task, its configuration and the prepared arguments, inputs and outputs.
     */
    public class Internals
    {
        /**
         * Private, so only ExternalTaskMonitor code can create one; the monitor's internals field
         * holds its instance.
         */
        private Internals()
        {
        }

        public Task getTask()
        {
            return task;
        }

        public PipelineConfig getConfiguration()
        {
            return pipelineConfig;
        }

        /**
         * @return The argument values, keyed by argument name.
         */
        public Map<String, Object> arguments()
        {
            // The monitor's own maps are returned, not copies, so changes made through them are
            // seen by the monitor.
            return arguments;
        }

        /**
         * @return The input files, keyed by input name.
         */
        public Map<String, File[]> inputs()
        {
            return inputs;
        }

        /**
         * @return The files the job writes its outputs to, keyed by output name.
         */
        public Map<String, File[]> outputs()
        {
            return outputs;
        }

        /**
         * Whether the shell script should echo its command before running it, so that the
         * command appears in the job's output. This is done for jobs that are logged.
         * @return true to echo the command.
         */
        public boolean echoCommandInShellScript()
        {
            return isLogged();
        }

        /**
         * Whether shell scripts should be removed once finished with. They are kept when
         * files are never to be deleted.
         * @return true to remove shell scripts.
         */
        public boolean removeShellFiles()
        {
            return performCleanUps;
        }

        /**
         * Write the monitor's scheduler instructions into a shell script.
         * @param out The writer of the shell script.
         */
        public void writeSchedulerInstructions(PrintWriter out)
        {
            // Qualified so it reaches the monitor's method; unqualified, it would call this same
            // Internals method and recurse.
            ExternalTaskMonitor.this.writeSchedulerInstructions(out);
        }
    }
}

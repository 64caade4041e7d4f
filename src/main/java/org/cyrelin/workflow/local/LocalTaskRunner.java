package org.cyrelin.workflow.local;

import java.io.File;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoadedEvent;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.execution.TaskRunnerBackgroundRunnable;
import org.cyrelin.workflow.execution.TaskRunnerImpl;
import org.cyrelin.workflow.tracking.JobTrackingRegister;
import org.cyrelin.workflow.xml2.metadata.ModeSpecific;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The task runner of the "local" mode: every task runs on this machine, each in its own thread.
 * Command-line and external Java tasks run as processes through a {@link LocalTaskMonitor};
 * Java tasks run in this program through the Java task monitor, and Groovy tasks through the
 * Groovy task monitor.
 * <p>
 * The execution configuration of the mode "local" in the meta data may set:
 * <ul>
 * <li>{@code maxCpuResources}: how many processors the processes of the tasks may take up at
 * any one time; each process counts for the processors its monitor asks for. The default is the
 * number of processors of this machine;</li>
 * <li>{@code jobDelay}: seconds to wait after each process has ended before its task is finished
 * (0 to 60);</li>
 * <li>{@code outputDirectory}: the directory for the output and error files of the processes,
 * instead of the job output directory of the meta data.</li>
 * </ul>
 */
public class LocalTaskRunner extends TaskRunnerImpl
{
    protected static final String MODE = "local";
    protected static final String MAX_CPU_CONFIG_VAR = "maxCpuResources";

    @Autowired
    private JobTrackingRegister jobTrackingRegister;

    @Autowired @Qualifier("localTaskMonitor")
    private ObjectFactory<LocalTaskMonitor> localTaskMonitorFactory;

    /**
     * Every task thread is started in this group and named after its monitor.
     */
    protected ThreadGroup localThreadGroup = new ThreadGroup("Local task threads");

    /** The number of processors the processes may take up at once. */
    private volatile int maxCpuResources = Runtime.getRuntime().availableProcessors();

    /** Holds a permit for each processor that is free for a process. */
    private volatile Semaphore cpuResources = new Semaphore(maxCpuResources, true);

    public LocalTaskRunner()
    {
    }

    /**
     * Reads the execution configuration of the mode "local" from the meta data of the initial
     * pipeline.
     */
    @Override
    public synchronized void pipelineLoaded(PipelineLoadedEvent event) throws Exception
    {
        super.pipelineLoaded(event);

        // Only the initial pipeline's meta data sets these values. Pipelines loaded later leave
        // them as they are.
        if (event.isInitialPipeline())
        {
            PipelineConfig config = event.getConfig();
            ModeSpecific localConfig = config.getMetaData().getModeConfiguration(MODE);

            if (localConfig != null)
            {
                // A missing or blank value keeps the default. A value that is not a number is
                // logged and ignored, and so is one below one, in setMaxCpuResources.
                String cpus = StringUtils.trimToNull(localConfig.get(MAX_CPU_CONFIG_VAR));
                if (cpus != null)
                {
                    try
                    {
                        setMaxCpuResources(Integer.parseInt(cpus));
                    }
                    catch (NumberFormatException e)
                    {
                        logger.warn("Cannot read the number of processors from {}: {}", MAX_CPU_CONFIG_VAR, cpus);
                    }
                }

                String delay = StringUtils.trimToNull(localConfig.get(JOB_DELAY_CONFIG_VAR));
                if (delay != null)
                {
                    try
                    {
                        // A value that is not a number leaves the job delay as it was.
                        setJobDelayTime(Integer.valueOf(delay));
                    }
                    catch (NumberFormatException e)
                    {
                        logger.warn("Cannot read the job delay from {}: {}", JOB_DELAY_CONFIG_VAR, delay);
                    }
                }

                // Only a non-blank value replaces the job output directory, and it is formatted by
                // the pipeline configuration first.
                String outputDir = localConfig.get(OUTPUT_DIR_CONFIG_VAR);
                if (StringUtils.isNotBlank(outputDir))
                {
                    setJobOutputDirectory(new File(config.formatString(outputDir)));
                }
            }

            logger.info("Processes of tasks may take up to {} processors at a time.", maxCpuResources);
        }
    }

    /**
     * Set how many processors the processes may take up at once. Values below one are ignored.
     * @param cpus The number of processors.
     */
    protected void setMaxCpuResources(int cpus)
    {
        // A limit of zero or less would give a semaphore with no permits, and every process would
        // wait for ever, so the current limit is kept.
        if (cpus < 1)
        {
            logger.warn("The number of processors for tasks must be one or more, so keeping {}.", maxCpuResources);
        }
        else
        {
            // A new fair semaphore replaces the old one rather than changing its permits. Threads
            // that are already waiting on or holding the old one stay with it.
            maxCpuResources = cpus;
            cpuResources = new Semaphore(cpus, true);
        }
    }

    @Override
    protected TaskMonitor prepareProcess(PipelineConfig pipelineConfig, Task task)
        throws ExecutionException
    {
        // Java and Groovy tasks run in this program, so they get no job output directory and take
        // no processors.
        switch (task.getDescriptor().getProgram().getType())
        {
            case INBUILT:
            case JAVA_CLASS:
                return getJavaTaskMonitor(pipelineConfig, task);

            case COMMAND_LINE:
            case EXTERNAL_JAVA:
                LocalTaskMonitor monitor = getTaskMonitor(localTaskMonitorFactory, pipelineConfig, task);
                monitor.setJobOutputDirectory(getJobOutputDirectory(pipelineConfig));
                return monitor;

            case GROOVY:
                return getGroovyTaskMonitor(pipelineConfig, task);

            default:
                throw new ConfigurationErrorException(task, task + " does not specify any valid program type: " +
                        task.getDescriptor().getProgram().getType());
        }
    }

    /**
     * Starts a thread for the monitor. A monitor that is not READY has been started already.
     */
    @Override
    public void execute(TaskMonitor monitor)
        throws ExecutionException
    {
        TaskRunner globalRunner = getPrimaryTaskRunner();
        Thread thread;
        // The check and the change of state are one step, so that a monitor is only started once.
        synchronized (monitor)
        {
            if (monitor.getStatus() != ExecutionStatus.READY)
            {
                logger.debug(monitor + " is already in the " + monitor.getStatus() + " state.");
                return;
            }

            thread = new Thread(localThreadGroup, new LocalRunnable(globalRunner, monitor));
            thread.setName(monitor.getName());
            // Set before the thread starts, so a second call for the same monitor returns early.
            monitor.setStatus(ExecutionStatus.PREPARED);
        }
        // The thread is started outside the lock, so the monitor's lock is not held while the new
        // thread begins.
        thread.start();
    }

    private class LocalRunnable
        extends TaskRunnerBackgroundRunnable
    {
        LocalRunnable(TaskRunner globalRunner, TaskMonitor monitor)
        {
            super(LocalTaskRunner.this, globalRunner, monitor, jobTrackingRegister);
        }

        /**
         * Runs the monitor in this thread. A process first waits until enough processors are
         * free for it, and the job delay follows its end.
         */
        @Override
        protected void launch()
            throws InterruptedException
        {
            ProgramType programType = monitor.getTask().getDescriptor().getProgram().getType();
            switch (programType)
            {
                case COMMAND_LINE:
                case EXTERNAL_JAVA:
                    // The semaphore is read once into a local, so a change of limit between
                    // acquire and release cannot release permits into a different semaphore.
                    Semaphore resources = cpuResources;
                    // A monitor asking for more than all the processors takes all of them.
                    int processors = Math.max(1, Math.min(monitor.getNumberOfProcessors(), maxCpuResources));
                    // With maxCpuResources at 4, a monitor asking for 8 takes 4 and one asking for
                    // 0 takes 1. Capping at the limit stops a request from waiting on more permits
                    // than the semaphore has.
                    resources.acquire(processors);
                    try
                    {
                        monitor.run();
                    }
                    finally
                    {
                        // Released in finally, so a run that fails still gives back its
                        // processors.
                        resources.release(processors);
                    }

                    // The delay comes after the release, so other processes can start while this
                    // thread sleeps. It is given in seconds, so 5 sleeps 5000 ms.
                    if (isJobDelayTimeSet() && getJobDelayTime() > 0)
                    {
                        Thread.sleep(getJobDelayTime() * 1000L);
                    }
                    break;

                default:
                    // Other program types run in this thread with no processor limit and no job
                    // delay.
                    logger.info("Running task " + monitor.getName());
                    monitor.run();
                    break;
            }
        }
    }
}

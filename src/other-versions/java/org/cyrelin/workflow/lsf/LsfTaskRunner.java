/*
 * Runs pipeline tasks so that command-line and external-Java tasks go through LSF task monitors,
 * each launched on its own thread, while capping how many of them are in flight. Settings for
 * queue, maximum submissions, grace iterations and polling interval come from command-line options
 * in commandLineOptionsParsed and from the "lsf" mode configuration in pipelineLoaded.
 * pipelineLoaded fills only the settings that are still null, so values already set from the
 * command line take precedence; the output directory, though, is always set there. prepareProcess
 * picks the monitor class by program type, prepareTask applies the LSF settings, and execute
 * starts an LsfRunnable. That runnable takes a submission slot, runs the monitor, waits for it to
 * finish and then returns the slot.
 */
package org.cyrelin.workflow.lsf;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.commandline.CommandLineOptionsListener;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.JavaTaskMonitor;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskRunnerBackgroundRunnable;
import org.cyrelin.workflow.execution.TaskRunnerImpl;
import org.cyrelin.workflow.tracking.JobTrackingRegister;
import org.cyrelin.workflow.xml2.metadata.ModeConfiguration;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.springframework.beans.factory.annotation.Autowired;

public class LsfTaskRunner
	extends TaskRunnerImpl
    implements CommandLineOptionsListener
{
    @Autowired
    private JobTrackingRegister jobTrackingRegister;

    @Autowired
    private LsfJobTracker lsfJobTracker;

    /**
     * Every submission thread started by execute belongs to this group.
     */
    protected ThreadGroup lsfThreadGroup;

    /**
     * Null means not set; pipelineLoaded fills null settings from configuration.
     * numberOfJobsSubmitted is changed only inside the synchronized slot methods, under this
     * runner's lock.
     */
    private File lsfOutputDirectory        = null;
    private String queue                   = null;
    private Integer  totalGraceIterations  = null;
    private Integer  maximumSubmittedJobs  = null;
    private int      numberOfJobsSubmitted = 0;
    private Integer  lsfPollingInterval    = null;


    public LsfTaskRunner()
    {
        super();
        lsfThreadGroup = new ThreadGroup("LSF submission threads");
    }

    protected void setMaximumSubmittedJobs(int jobs)
    {
        // A value below one is rejected with a warning, leaving the previous value; if that is
        // null, submissions stay unlimited.
        if (jobs < 1)
        {
            logger.warn("Setting the number of submitted jobs to less than one is not sensible.");
        }
        else
        {
            maximumSubmittedJobs = jobs;
            logger.info("Maximum number of jobs submitted to the cluster at any time by this pipeline will be " + maximumSubmittedJobs);
        }
    }

    protected void setGraceIterations(int iterations)
    {
        // Clamps to the range 0 to 30: -3 becomes 0, 45 becomes 30 and 12 stays 12.
        if (iterations < 0)
        {
            logger.warn("LSF failure check count must be zero or positive.");
            totalGraceIterations = 0;
        }
        else if (iterations > 30)
        {
            logger.warn("An LSF failure check count of " + iterations + " is not sensible.");
            totalGraceIterations = 30;
        }
        else
        {
            totalGraceIterations = iterations;
        }
        logger.info("The system will allow " + totalGraceIterations + " grace iterations for output files to appear before failing the job.");
    }

    protected void setPollingInterval(int pollInterval)
    {
        if (pollInterval < 1)
        {
            logger.warn("Poll interval must be one second or longer.");
            // A value below one falls back to 30 seconds, so 0 becomes 30.
            pollInterval = 30;
        }

        lsfPollingInterval = pollInterval;
        logger.info("LSF polling interval will be " + pollInterval + " seconds.");
    }

	@Override
    public void pipelineLoaded(PipelineConfig config)
    	throws Exception
    {
        super.pipelineLoaded(config);

        // The temporary directory is the default; a non-empty lsfOutputDirectory entry replaces it
        // below.
        lsfOutputDirectory = config.getTemporaryDirectory();

        ModeConfiguration lsfConfig = config.getMetaData().getModeConfiguration("lsf");
        if (lsfConfig != null)
        {
            String outDir = lsfConfig.get("lsfOutputDirectory");
            if (StringUtils.isNotEmpty(outDir))
            {
                // The path goes through formatString first. An existing path must be a writable
                // directory, otherwise it is created with mkdirs, and any failure throws
                // IOException out of pipelineLoaded.
                lsfOutputDirectory = new File(config.formatString(outDir));
                if (lsfOutputDirectory.exists())
                {
                    if (!lsfOutputDirectory.isDirectory())
                    {
                        throw new IOException("LSF run output directory " +
                                              lsfOutputDirectory.getAbsolutePath() + " is not a directory.");
                    }
                    if (!lsfOutputDirectory.canWrite())
                    {
                        throw new IOException("Cannot write to LSF run output directory " +
                                              lsfOutputDirectory.getAbsolutePath());
                    }
                }
                else
                {
                    boolean ok = lsfOutputDirectory.mkdirs();
                    if (!ok)
                    {
                        throw new IOException("Could not create LSF run output directory " +
                                              lsfOutputDirectory.getAbsolutePath());
                    }
                }
                logger.info("LSF output directory set to " + lsfOutputDirectory.getAbsolutePath());
            }

            // The configuration is read only if no queue was set earlier, for example from
            // --lsf-queue.
            if (queue == null)
            {
                String queueSpec = lsfConfig.get("queue");
                queue = StringUtils.trimToNull(queueSpec);
                if (queue != null)
                {
                    logger.info("LSF queue set to '" + queue + "'.");
                }
            }

	        if (maximumSubmittedJobs == null)
	        {
	            String poolSize = lsfConfig.get("maximumSubmittedJobs");
	            if (StringUtils.isNotEmpty(poolSize))
	            {
	                try
	                {
	                    // If the value is not a number, warnings are logged and the field stays
	                    // null, which obtainSubmissionSlot treats as unlimited.
	                    setMaximumSubmittedJobs(Integer.parseInt(poolSize));
	                }
	                catch (NumberFormatException e)
	                {
	                    logger.warn("Cannot determine maximum jobs value: " + poolSize);
	                    logger.warn("An unlimited number of submissions will be permitted.");
	                }
	            }
	        }

	        if (totalGraceIterations == null)
	        {
	            String iterations = lsfConfig.get("graceIterations");
	            if (StringUtils.isNotEmpty(iterations))
	            {
	                try
	                {
	                    // If the value does not parse, the field stays null and that null is what
	                    // prepareTask hands to each LSF monitor.
	                    setGraceIterations(Integer.parseInt(iterations));
	                }
	                catch (NumberFormatException e)
	                {
	                    logger.warn("Cannot determine grace iterations value: " + iterations);
	                    logger.warn("The default number of iterations will be allowed.");
	                }
	            }
	        }

	        if (lsfPollingInterval == null)
	        {
	            String interval = lsfConfig.get("pollingInterval");
	            if (StringUtils.isNotEmpty(interval))
	            {
	                try
	                {
	                    setPollingInterval(Integer.parseInt(interval));
	                }
	                catch (NumberFormatException e)
	                {
	                    logger.warn("Cannot determine polling interval value: " + interval);
	                    logger.warn("The default polling interval of 30 seconds will be used.");
	                }
	            }
	        }
	    }

        // Runs whether or not an lsf mode configuration exists, so the temporary directory is
        // reported when none is configured.
        logger.info("LSF job output directory set to " + lsfOutputDirectory.getAbsolutePath());

        // The tracker is told only when an interval was set; otherwise its own interval is left as
        // it is.
        if (lsfPollingInterval != null)
        {
            lsfJobTracker.setPollInterval(lsfPollingInterval);
        }
    }

    @Override
    public TaskMonitor prepareTask(PipelineConfig pipelineConfig, Task task)
    	throws ExecutionException
    {
    	TaskMonitor monitor = super.prepareTask(pipelineConfig, task);
    	switch (task.getDescriptor().getProgram().getType())
    	{
    	case COMMAND_LINE:
    	case EXTERNAL_JAVA:
    		// The cast holds because prepareProcess returns an LsfTaskMonitor for exactly these
    		// two types. The %J in file names such as "align.%J.out" is the LSF job-ID
    		// placeholder.
    		LsfTaskMonitor lsfMonitor = (LsfTaskMonitor) monitor;
    		String jobName = lsfMonitor.getJobName();
    		String outFileName = jobName + ".%J.out";
    		String errorFileName = jobName + ".%J.error";
    		lsfMonitor.setLsfOutputDirectory(lsfOutputDirectory);
    		lsfMonitor.setLsfOutputFile(outFileName);
    		lsfMonitor.setLsfErrorFile(errorFileName);
    		lsfMonitor.setQueue(queue);
            lsfMonitor.setNumberOfGraceIterations(totalGraceIterations);
            break;

		default:
			// Nothing to do.
			break;
    	}

    	return monitor;
    }

    @Override
    protected TaskMonitor prepareProcess(PipelineConfig pipelineConfig, Task task)
        throws ExecutionException
    {
        // Maps the program type to a monitor class; a type with no case here throws
        // ConfigurationErrorException.
        switch (task.getDescriptor().getProgram().getType())
        {
        case COMMAND_LINE:
        case EXTERNAL_JAVA:
        	return new LsfTaskMonitor(applicationContext, pipelineConfig, task);

        case GROOVY:
            return getGroovyTaskMonitor(pipelineConfig,
                                        task);

        case INBUILT:
        case JAVA_CLASS:
            return new JavaTaskMonitor(applicationContext, pipelineConfig, task);

        default:
            throw new ConfigurationErrorException(task, task + " does not specify any valid program type: " +
                task.getDescriptor().getProgram().getType());
        }
    }

    @Override
    public void execute(TaskMonitor monitor)
        throws ExecutionException
    {
        // Allow the monitor to start reporting its state.
        if (monitor.getStatus() == ExecutionStatus.READY)
        {
	        // Only a READY monitor gets a thread; a monitor in any other state is just logged, so
	        // calling execute twice does not start a task twice.
	        LsfRunnable runner = new LsfRunnable(this,
	                                             monitor,
	                                             jobTrackingRegister);

	        Thread thread = new Thread(lsfThreadGroup, runner);
	        thread.setName(monitor.getJobName());
	        // One below normal priority, so submission threads yield to the main work.
	        thread.setPriority(Thread.NORM_PRIORITY - 1);

	        // Set the new state of the monitor before starting the thread
	        // that will actually run the task.
	        monitor.setStatus(ExecutionStatus.PREPARED);
	        thread.start();
        }
        else
        {
            logger.debug(monitor + " is already in the " + monitor.getStatus() + " state.");
        }
    }

    /**
     * Called by each running thread when it wants to submit a new job for execution.
     * This allows us to control the number of jobs submitted to LSF.
     * If the number of executing jobs is already at the submission limit then
     * the thread waits until one of the other jobs has completed and thereby
     * returned its submission slot.
     */
    private synchronized void obtainSubmissionSlot(ProgramType programType)
        throws InterruptedException
    {
        // Null means no limit, represented as Integer.MAX_VALUE.
        int actualMaximum = (maximumSubmittedJobs == null ? Integer.MAX_VALUE : maximumSubmittedJobs);

        // Only COMMAND_LINE and EXTERNAL_JAVA jobs count against the limit; every other type passes
        // straight through and takes no slot.
        if (programType == ProgramType.COMMAND_LINE || programType == ProgramType.EXTERNAL_JAVA)
        {
            // The loop rechecks after each wake-up. With a maximum of 2 and two jobs counted, a
            // third thread waits here until returnSubmissionSlot brings the count down to 1.
            while (numberOfJobsSubmitted >= actualMaximum)
            {
                wait();
            }

            ++numberOfJobsSubmitted;
        }
    }

    /**
     * Called by each running thread when it has finished submitting a job
     * in order to release its submission slot.
     */
    private synchronized void returnSubmissionSlot(ProgramType programType)
    {
        if (programType == ProgramType.COMMAND_LINE || programType == ProgramType.EXTERNAL_JAVA)
        {
            --numberOfJobsSubmitted;
            // One slot was freed, so waking one waiting thread is enough; other program types
            // never wait here.
            notify();
        }
    }

    /**
     * Pick up handling of LSF related options on the command line.
     * These will override those from the pipeline configuration.
     */
    @Override
    public void commandLineOptionsParsed(EventObject event)
    {
        // The event source must be a CommandLineOptions, or the cast throws.
        CommandLineOptions commandLineOptions = (CommandLineOptions) event.getSource();

        try
        {
            if (commandLineOptions.hasOption("lsf-maximum-submissions"))
            {
                // Each option has its own try, so a bad value for one is logged with its field
                // left unchanged and does not stop the others.
                setMaximumSubmittedJobs(commandLineOptions.getOptionValue("lsf-maximum-submissions", Number.class).intValue());
            }
        }
        catch (ParseException e)
        {
            logger.warn("Cannot determine the maximum number of jobs from --lsf-maximum-submissions",
                        e);
        }

        if (commandLineOptions.hasOption("lsf-queue"))
        {
            // Trimmed, so a blank value leaves queue null, and pipelineLoaded may then take the
            // queue from configuration.
            queue = StringUtils.trimToNull(commandLineOptions.getOptionValue("lsf-queue"));
        }

        try
        {
            if (commandLineOptions.hasOption("lsf-grace-iterations"))
            {
                setGraceIterations(commandLineOptions.getOptionValue("lsf-grace-iterations", Number.class).intValue());
            }
        }
        catch (ParseException e)
        {
            logger.warn("Cannot determine the number of grace iterations from --lsf-grace-iterations",
                        e);
        }

        try
        {
            if (commandLineOptions.hasOption("lsf-polling-interval"))
            {
                setPollingInterval(commandLineOptions.getOptionValue("lsf-polling-interval", Number.class).intValue());
            }
        }
        catch (ParseException e)
        {
            logger.warn("Cannot determine the polling interval from --lsf-polling-interval",
                        e);
        }
    }

    /**
     * Runnable class that can be executed in a separate thread to run
     * a Lsf job. It also controls how many jobs are submitted at once.
     */
    private class LsfRunnable
        extends TaskRunnerBackgroundRunnable
    {
        public LsfRunnable(LsfTaskRunner runner,
                           TaskMonitor   monitor,
                           JobTrackingRegister jobTracking)
        {
            super(runner, monitor, jobTracking);
        }

        @Override
        protected void launch()
            throws InterruptedException
        {
            Task template = monitor.getTask();
            ProgramType programType = monitor.getTask().getDescriptor().getProgram().getType();
            // The slot is taken before running, and the finally block gives it back even if the
            // wait below is interrupted.
            obtainSubmissionSlot(programType);
            try
            {
                logger.info("Running task " + template);
                monitor.run();

                // The monitor will continue to report its state.

                // For command line jobs (or any job type where we run
                // a blocking wait for the process to finish) we'll wait
                // here for the job to finish or fail.
                switch (programType)
                {
                case COMMAND_LINE:
                case EXTERNAL_JAVA:
                    // Waiting on the monitor's own lock until it reports a finished status keeps
                    // the slot held for the whole life of the LSF job, so the limit counts running
                    // jobs and not just submissions.
                    synchronized (monitor)
                    {
                        while (!monitor.getStatus().isFinished())
                        {
                            monitor.wait();
                        }
                    }
                    break;

                default:
                    // Java task monitors run their own subthreads
                    // we simply need to kick them off and move on.
                    break;
                }
            }
            finally
            {
                returnSubmissionSlot(programType);
            }
        }
    }
}

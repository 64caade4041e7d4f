/*
 * Runs pipeline tasks, sending command-line and external Java programs to an LSF cluster unless
 * both the task and its program are marked quick, in which case they run through a local monitor;
 * inbuilt, Java class and Groovy programs use the parent's monitors. Settings come first from
 * command-line options in commandLineOptionsParsed, then from the pipeline's "lsf" mode
 * configuration in pipelineLoaded, which fills only values still null, so options parsed earlier
 * take precedence. prepareProcess chooses the monitor, prepareTask gives LSF monitors the output
 * directory and grace count, and execute starts each READY task on its own thread. A counter
 * guarded by this object's lock caps how many cluster jobs are outstanding at once.
 */
package org.cyrelin.workflow.lsf;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoadedEvent;
import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.commandline.CommandLineOptionsListener;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskRunnerBackgroundRunnable;
import org.cyrelin.workflow.execution.TaskRunnerImpl;
import org.cyrelin.workflow.local.LocalTaskMonitor;
import org.cyrelin.workflow.tracking.JobTrackingRegister;
import org.cyrelin.workflow.xml2.metadata.ModeConfiguration;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LsfTaskRunner
	extends TaskRunnerImpl
	implements CommandLineOptionsListener
{
	@Autowired
	private JobTrackingRegister jobTrackingRegister;

	@Autowired
	private LsfJobTracker lsfJobTracker;

	@Autowired @Qualifier("lsfTaskMonitor")
	private ObjectFactory<LsfTaskMonitor> lsfTaskMonitorFactory;

	@Autowired @Qualifier("localTaskMonitor")
	private ObjectFactory<LocalTaskMonitor> localTaskMonitorFactory;

	/**
	 * Holds every background thread started by execute, both the LSF and the quick ones.
	 */
	protected ThreadGroup lsfThreadGroup;
	/**
	 * Starts as the pipeline's temporary directory and is replaced when the "lsf" configuration
	 * names an output directory; each LSF monitor is given this value.
	 */
	private File lsfOutputDirectory;
	/**
	 * Trimmed to null when blank, so null means no queue was chosen and the configuration's queue
	 * may be used instead.
	 */
	private String queue;
	/**
	 * Stays null until set, and the setter keeps it within 0 to 30; LSF monitors receive it even
	 * while it is null.
	 */
	private Integer totalGraceIterations;

	// Restrict the number of concurrent tasks running on LSF.
	private Integer maximumSubmittedJobs;
	/**
	 * Counts command-line and external Java jobs currently holding a slot; it changes only inside
	 * the two synchronized slot methods.
	 */
	private int numberOfJobsSubmitted;
	/**
	 * In seconds; while null the job tracker keeps whatever interval it already has.
	 */
	private Integer lsfPollingInterval;

	public LsfTaskRunner()
	{
		lsfThreadGroup = new ThreadGroup("LSF submission threads");
	}

	// Restrict the total number of jobs running at any one time.
	// TODO : Add this to normal TaskRunnerImpl?
	protected void setMaximumSubmittedJobs(int jobs)
	{
		// A value below 1 is only logged and leaves the field unchanged, so a null field still
		// means unlimited submissions.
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
		// Out-of-range values are clamped rather than rejected: -2 becomes 0 and 45 becomes 30.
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

		logger.info("The system will allow " + totalGraceIterations +
					" grace iterations for output files to appear before failing the job.");
	}

	protected void setPollingInterval(int pollInterval)
	{
		// Zero or a negative value is replaced by 30, so an interval of 0 gives 30 seconds.
		if (pollInterval < 1)
		{
			logger.warn("Poll interval must be one second or longer.");
			pollInterval = 30;
		}

		lsfPollingInterval = pollInterval;
		logger.info("LSF polling interval will be " + pollInterval + " seconds.");
	}

	@Override
	public void commandLineOptionsParsed(CommandLineOptions commandLineOptions)
	{
		super.commandLineOptionsParsed(commandLineOptions);

		try
		{
			// A value that cannot be parsed as a number is logged and leaves the field null, so
			// the pipeline configuration can still supply it later.
			if (commandLineOptions.hasOption("lsf-maximum-submissions"))
				setMaximumSubmittedJobs(commandLineOptions.getOptionValue("lsf-maximum-submissions", Number.class).intValue());
		}
		catch (ParseException e)
		{
			logger.warn("Cannot determine the maximum number of jobs from --lsf-maximum-submissions", e);
		}

		if (commandLineOptions.hasOption("lsf-queue"))
			queue = StringUtils.trimToNull(commandLineOptions.getOptionValue("lsf-queue"));

		try
		{
			if (commandLineOptions.hasOption("lsf-grace-iterations"))
				setGraceIterations(commandLineOptions.getOptionValue("lsf-grace-iterations", Number.class).intValue());
		}
		catch (ParseException e)
		{
			logger.warn("Cannot determine the number of grace iterations from --lsf-grace-iterations", e);
		}

		try
		{
			if (commandLineOptions.hasOption("lsf-polling-interval"))
				setPollingInterval(commandLineOptions.getOptionValue("lsf-polling-interval", Number.class).intValue());
		}
		catch (ParseException e)
		{
			logger.warn("Cannot determine the polling interval from --lsf-polling-interval", e);
		}
	}

	@Override
	public void pipelineLoaded(PipelineLoadedEvent event)
	throws Exception
	{
		super.pipelineLoaded(event);

		PipelineConfig config = event.getConfig();

		lsfOutputDirectory = config.getTemporaryDirectory();

		ModeConfiguration lsfConfig = config.getMetaData().getModeConfiguration("lsf");

		if (lsfConfig != null)
		{
			String outDir = lsfConfig.get("lsfOutputDirectory");
			if (StringUtils.isNotEmpty(outDir))
			{
				lsfOutputDirectory = new File(config.formatString(outDir));

				// An existing path must be a writable directory, and a missing one is created
				// along with its parents; any failure stops pipeline loading with an IOException.
				if (lsfOutputDirectory.exists())
				{
					if (!lsfOutputDirectory.isDirectory())
						throw new IOException("LSF run output directory " +
								lsfOutputDirectory.getAbsolutePath() + " is not a directory.");
					if (!lsfOutputDirectory.canWrite())
						throw new IOException("Cannot write to LSF run output directory " +
								lsfOutputDirectory.getAbsolutePath());
				}
				else
				{
					boolean ok = lsfOutputDirectory.mkdirs();
					if (!ok)
						throw new IOException("Could not create LSF run output directory " +
								lsfOutputDirectory.getAbsolutePath());
				}

				logger.info("LSF output directory set to " + lsfOutputDirectory.getAbsolutePath());
			}

			// Only filled from the configuration when no command-line option set it first.
			if (queue == null)
			{
				String queueSpec = lsfConfig.get("queue");
				queue = StringUtils.trimToNull(queueSpec);

				if (queue != null)
					logger.info("LSF queue set to '" + queue + "'.");
			}

			if (maximumSubmittedJobs == null)
			{
				String poolSize = lsfConfig.get("maximumSubmittedJobs");
				if (StringUtils.isNotEmpty(poolSize))
				{
					try
					{
						// A number below 1 is ignored by the setter, leaving submissions
						// unlimited, just as an unparseable value does.
						setMaximumSubmittedJobs(Integer.parseInt(poolSize));
					}
					catch (NumberFormatException nfx)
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
						setGraceIterations(Integer.parseInt(iterations));
					}
					catch (NumberFormatException nfx)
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
					catch (NumberFormatException nfx)
					{
						logger.warn("Cannot determine polling interval value: " + interval);
						logger.warn("The default polling interval of 30 seconds will be used.");
					}
				}
			}
		}

		logger.info("LSF job output directory set to " + lsfOutputDirectory.getAbsolutePath());

		// Pushed to the shared tracker only when one of the two sources gave a value.
		if (lsfPollingInterval != null)
			lsfJobTracker.setPollInterval(lsfPollingInterval);

		// Likewise the queue, which the monitors write into their jobs' scripts.
		if (queue != null)
			lsfJobTracker.setQueue(queue);
	}

	// As implemented in this class, just sets the directory of the output and error files up.
	@Override
	public TaskMonitor prepareTask(PipelineConfig pipelineConfig, Task task)
	throws ExecutionException
	{
		TaskMonitor monitor = super.prepareTask(pipelineConfig, task);

		// Only command-line and external Java tasks can hold an LSF monitor; quick ones get a
		// local monitor, fail the instanceof test and receive neither setting.
		switch (task.getDescriptor().getProgram().getType())
		{
		case EXTERNAL_JAVA:
		case COMMAND_LINE:
			if (monitor instanceof LsfTaskMonitor)
			{
				LsfTaskMonitor lsfMonitor = (LsfTaskMonitor) monitor;
				lsfMonitor.setJobOutputDirectory(lsfOutputDirectory);
				lsfMonitor.setNumberOfGraceIterations(totalGraceIterations);
			}
			break;

		default:
			break;
		}

		return monitor;
	}

	@Override
	protected TaskMonitor prepareProcess(PipelineConfig pipelineConfig, Task task)
	throws ExecutionException
	{
		switch (task.getDescriptor().getProgram().getType())
		{
		case INBUILT:
		case JAVA_CLASS:
			return getJavaTaskMonitor(pipelineConfig, task);

		case COMMAND_LINE:
		case EXTERNAL_JAVA:
			// The task and its program must both be quick for local execution; either one alone
			// still goes to LSF. execute applies the same test, and the two must agree.
			if (task.isQuick() && task.getDescriptor().getProgram().isQuick())
				return getTaskMonitor(localTaskMonitorFactory, pipelineConfig, task);

			return getTaskMonitor(lsfTaskMonitorFactory, pipelineConfig, task);

		case GROOVY:
			return getGroovyTaskMonitor(pipelineConfig, task);

		default:
			throw new ConfigurationErrorException(task, task + " does not specify any valid program type: " +
					task.getDescriptor().getProgram().getType());
		}
	}

	@Override
	public void execute(TaskMonitor monitor)
	throws ExecutionException
	{
		// A monitor that is no longer READY is skipped, so calling execute again after an earlier
		// call has returned does not start a second thread.
		if (monitor.getStatus() != ExecutionStatus.READY)
		{
			logger.debug(monitor + " is already in the " + monitor.getStatus() + " state.");
			return;
		}

		// TODO : Check for other program types and rewrite this if necessary!

		TaskRunnerBackgroundRunnable runnable;
		Task task = monitor.getTask();
		// Matches the test in prepareProcess, so local monitors run through QuickTaskRunner and
		// never take a submission slot.
		if (task.isQuick() && task.getDescriptor().getProgram().isQuick())
		{
			runnable = new QuickTaskRunner(this, monitor, jobTrackingRegister);
		}
		else
		{
			runnable = new LsfRunnable(this, monitor, jobTrackingRegister);
		}

		Thread thread = new Thread(lsfThreadGroup, runnable);
		thread.setName(monitor.getJobName());
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		// Set before the thread starts, so the status has already left READY by the time the task
		// runs.
		monitor.setStatus(ExecutionStatus.PREPARED);
		thread.start();
	}

	private synchronized void obtainSubmissionSlot(ProgramType programType)
	throws InterruptedException
	{
		// With no maximum configured the cap is Integer.MAX_VALUE, in effect no limit.
		int actualMaximum = (maximumSubmittedJobs == null)
							? Integer.MAX_VALUE
							: maximumSubmittedJobs.intValue();

		switch (programType)
		{
		case COMMAND_LINE:
		case EXTERNAL_JAVA:
			// Rechecked after every wake because another waiter may take the freed slot first;
			// with a maximum of 2 and two jobs running, a third job waits here until one of them
			// returns its slot.
			while (numberOfJobsSubmitted >= actualMaximum)
			{
				this.wait();
			}

			++numberOfJobsSubmitted;
			break;

		default:
			break;
		}
	}

	private synchronized void returnSubmissionSlot(ProgramType programType)
	{
		switch (programType)
		{
		case COMMAND_LINE:
		case EXTERNAL_JAVA:
			--numberOfJobsSubmitted;
			// One slot was freed, so waking one waiter is enough. Other program types neither take
			// nor return slots, which keeps the count balanced.
			notify();
			break;

		default:
			break;
		}
	}

	/**
	 * Holds a submission slot for the whole life of the cluster job, not just while it is being
	 * submitted.
	 */
	private class LsfRunnable
		extends TaskRunnerBackgroundRunnable
	{
		public LsfRunnable(LsfTaskRunner runner, TaskMonitor monitor, JobTrackingRegister jobTrackingRegister)
		{
			super(runner, runner.getPrimaryTaskRunner(), monitor, jobTrackingRegister);
		}

		@Override
		protected void launch()
		throws InterruptedException
		{
			// Need to wait for a slot on the cluster.

			Task template = monitor.getTask();

			ProgramType programType = monitor.getTask().getDescriptor().getProgram().getType();
			// Taken outside the try, so an interrupt while waiting leaves the count unchanged and
			// the finally block does not return a slot that was never taken.
			LsfTaskRunner.this.obtainSubmissionSlot(programType);

			try
			{
				logger.info("Running task " + template);
				monitor.run();

				// Wait for it to finish now the job has been submitted.

				if (programType == ProgramType.COMMAND_LINE || programType == ProgramType.EXTERNAL_JAVA)
				{
					// The loop ends only when the monitor reaches a finished status and is
					// notified on its own lock; until then this thread keeps its slot.
					synchronized(monitor)
					{
						while (!monitor.getStatus().isFinished())
						{
							monitor.wait();
						}
					}
				}
			}
			finally
			{
				// Runs even when run throws or the wait is interrupted, so a failed job does not
				// permanently reduce the number of free slots.
				LsfTaskRunner.this.returnSubmissionSlot(programType);
			}
		}
	}

	/**
	 * Runs the monitor directly on the background thread, without taking a submission slot or
	 * waiting for completion.
	 */
	private class QuickTaskRunner
		extends TaskRunnerBackgroundRunnable
	{
		public QuickTaskRunner(LsfTaskRunner runner, TaskMonitor monitor, JobTrackingRegister jobTrackingRegister)
		{
			super(runner, runner.getPrimaryTaskRunner(), monitor, jobTrackingRegister);
		}

		@Override
		protected void launch()
		{
			// Checked first so the program type is looked up and the message built only when info
			// logging is on.
			if (logger.isInfoEnabled())
			{
				ProgramType programType = monitor.getTask().getDescriptor().getProgram().getType();
				switch (programType)
				{
				case COMMAND_LINE:
				case EXTERNAL_JAVA:
					logger.info("Running task " + monitor + " in 'quick' mode.");
					break;
				default:
					logger.info("Running task " + monitor);
					break;
				}
			}
			monitor.run();
		}
	}
}

package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.tracking.JobSummary;
import org.cyrelin.workflow.tracking.JobTrackingRegister;
import org.cyrelin.workflow.xml2.pipeline.Task;

public abstract class TaskRunnerBackgroundRunnable implements Runnable
{
	protected Log logger;
	protected TaskRunnerImpl runner;
	protected TaskMonitor monitor;
	protected JobTrackingRegister jobTracking;
	
	
	public TaskRunnerBackgroundRunnable(TaskRunnerImpl runner, TaskMonitor monitor, JobTrackingRegister jobTracking)
	{
		// Messages are logged under the TaskMonitor category.
		logger = LogFactory.getLog(TaskMonitor.class);
		
		this.runner = runner;
		this.monitor = monitor;
		this.jobTracking = jobTracking;
	}
	
	/**
	 * Run the given task monitor, running its precedents first where necessary.
	 */
	@Override
	public void run()
	{
		Task task = monitor.getTask();
		
		logger.debug("Thread started for " + monitor.getName() + " " + task);
		
		runner.registerTaskThread(Thread.currentThread());
		
		// For the figures for the job tracking report.
		
		Integer attemptCounter = null;
		
		Long executionTime = null;
		
		List<TaskMonitor> precedents = Collections.emptyList();
		
		monitor.setAnyWorkDone(false);
		
		try
		{
			monitor.prepareInputsAndOutputs();
			
			// Do the predecessors of this task need to run?
			
			boolean precedentsNeedToRun = monitor.mustRun() || (! monitor.outputsCorrect() && ! monitor.inputsCorrect());
			
			if (precedentsNeedToRun)
			{
				// Perform the tasks which need to run before this one.
				// Note that task inputs can be calculated from inputs to the pipeline,
				// even if there is no task which has an output corresponding to that input,
				// so check the inputs instead of just looking for precedent tasks.
			
				try
				{
					List<Task> parentTemplates = task.getDependencies().getPrecedingTasks();
				
					if (parentTemplates.isEmpty())
					{
						// No preceding tasks. Is the input correct?
					
						if (! monitor.inputsCorrect())
						{
							IncorrectInputsException exception = new IncorrectInputsException(task,
									"Inputs for task " + monitor.getName() + " are missing or wrong.",
									monitor.getConfiguration());
							monitor.getIncorrectInputs(true, exception);
						
							throw exception;
						}
					}
					else
					{
						// Get any tasks that must run before this one, and wait for them to complete.
					
						if (monitor.isPrecedentsSet())
						{
							precedents = monitor.getPrecedents();
						
							for (TaskMonitor precedent : precedents)
							{
								// Holding the precedent's lock stops setStatus from changing its
								// status between the READY check and execute, so a precedent
								// already under way is not started again.
								synchronized(precedent)
								{
									if (precedent.getStatus() == ExecutionStatus.READY)
									{
										runner.execute(precedent);
									}
									else if (logger.isDebugEnabled())
									{
										logger.debug("Precedent task " + precedent.getTask().getName() + " to task " +
												monitor.getName() + " has already started, so will wait for completion. (Current state = " +
												precedent.getStatus() + ")");
									}
								}
							}
						}
						else
						{
							// Ask the runner for a monitor for each parent task template.
						
							precedents = new ArrayList<TaskMonitor>(parentTemplates.size());
						
							for (Task precedentTemplate : parentTemplates)
							{
								precedents.add(runner.runTask(monitor.getConfiguration(), precedentTemplate));
							}
						}
					
						for (TaskMonitor precedent : precedents)
						{
							// Blocks until the precedent is FINALISED. The first failed precedent
							// stops this task.
							precedent.waitFor();
						
							if (precedent.isSuccessful())
							{
								logger.debug("Predecessor task " + precedent.getTask() + " completed.");
							}
							else
							{
								throw new DependencyFailureException(task, precedent.getTask(),
										"Could not run because " + precedent.getTask() + " failed.",
										precedent.getFailure());
							}
						}
					
						// Redo the prepareInputsAndOutputs as the inputs should now exist.
					
						monitor.prepareInputsAndOutputs();
					
						if (! monitor.inputsCorrect())
						{
							IncorrectInputsException exception = new IncorrectInputsException(task,
									"Inputs for task " + monitor.getName() + " are not correct, despite running predecessors.",
									monitor.getConfiguration());
							monitor.getIncorrectInputs(true, exception);
							
							throw exception;
						}
					}
				}
				catch (InterruptedException e)
				{
					// Task was told to stop working when waiting for a predecessor to complete.
					
					monitor.fail();
					
					logger.warn(monitor.getName() + " interrupted while waiting for a preceding task to complete.");
				}
				catch (ExecutionException e)
				{
					// Problem running the predecessor.
				
					monitor.fail(e);
					// Marked as having done work so that the failure is still registered with job
					// tracking in the finally block.
					monitor.setAnyWorkDone(true);
					logger.fatal("Error running predecessor to " + monitor.getName(), e);
				}
			}
			
			// Do the precedent tasks perform any work which mattered?
			
			boolean precedentsDidAnything = false;
			
			// The list is empty when predecessors were not needed, which gives false.
			for (TaskMonitor precedent : precedents)
			{
				precedentsDidAnything = precedentsDidAnything || precedent.hasDoneAnyWork();
			}

			try
			{
				// Now do the task itself, if predecessors did any work, the task must always run
				// or its outputs are not correct.

				boolean needsToRun = precedentsDidAnything || task.isRunAlways() || ! monitor.outputsCorrect();
				
				// A failure from the predecessor stage stops the run here even when needsToRun is
				// true.
				if (needsToRun && ! monitor.hasFailure() && monitor.inputsCorrect())
				{
					monitor.setAnyWorkDone(true);
					
					// The following loop supports retries on jobs, and then the possibility of
					// a job increasing the memory over which it has control. Note that memory
					// increases are only allowed if the job fails for lack of memory.
					//
					// Also, if a job has been assigned more than one attempt, and it fails on
					// one of the first attempts with a process failure, it is given another go.
					
					boolean retry = true;
					int attempt = 1;
					while (retry)
					{
						long startTime = System.currentTimeMillis();
						
						// Redone before every attempt so the working and final file names are
						// current for the launch.
						monitor.prepareInputsAndOutputs();
						
						launch();
						
						executionTime = System.currentTimeMillis() - startTime;
						
						retry = false;
						
						if (monitor.isSuccessful())
						{
							// Did we actually create the outputs?
							// User scripts won't fail if something isn't there. Better safe than sorry.
							
							if (! monitor.outputsCorrect())
							{
								IncorrectOutputsException exception = new IncorrectOutputsException(task,
										"Task " + monitor.getName() + " supposedly succeeded, but not all outputs have been produced.",
										monitor.getConfiguration());
								monitor.getIncorrectOutputs(exception);  // this adds the information to the exception
								
								monitor.fail(exception);  // this ensures that the success flag gets cleared
							}
						}
						
						if (! monitor.isSuccessful())
						{
							// Task failed.
							
							// First case - there is scope for increasing the memory.
							
							if (monitor.failedBecauseOfMemory())
							{
								if (monitor.canIncreaseMemory())
								{
									// Shifted down by ten bits for the log message; for example,
									// 4194304 becomes 4096.
									long memoryMB = monitor.increaseMemory() >> 10;
									
									logger.warn("Task " + monitor.getName() + " failed because of a lack of memory.");
									logger.warn("There is scope for increasing the memory given to the job, so trying again with " + memoryMB + " Mb.");
									
									// Memory retries do not advance attempt, so only
									// canIncreaseMemory limits them.
									monitor.reset();
									// Cleared so that a discarded attempt's time is not reported
									// if reset throws.
									executionTime = null;
									retry = true;
								}
								else
								{
									logger.error("Task " + monitor.getName() + " failed because of a lack of memory.");
									logger.error("No more memory can be given to this task.");
									
									if (task.getAttempts() > 1)
									{
										logger.error("Further retries would fail in the same way, so stopping now.");
									}
								}
							}
							else
							{
								// Retry process failures while attempts remain.
								
								if (attempt < task.getAttempts() && monitor.getFailure() instanceof ProcessFailureException)
								{
									// Only process failures are retried. With three attempts,
									// failures on attempts 1 and 2 are retried and a third failure
									// is final. An incorrect-outputs failure is never retried
									// here.
									logger.error("Task " + monitor.getName() + " failed on attempt " + attempt);
									
									if (monitor.getFailure() != null)
									{
										logger.error("Reason: " + monitor.getFailure().getMessage());
									}
									
									monitor.reset();
									executionTime = null;
									retry = true;
									attempt++;
								}
							}
						}
					}
					
					attemptCounter = attempt;
					
					if (! monitor.isSuccessful())
					{
						logger.fatal("Task " + monitor.getName() + " failed.");
						if (monitor.getFailure() != null)
						{
							logger.fatal("Reason: " + monitor.getFailure().getMessage());
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				logger.fatal("Monitor interrupted while waiting for execution.");
				monitor.fail(e);
			}
		}
		catch (ExecutionException e)
		{
			// Problem getting the inputs and outputs.
		
			logger.fatal("Problems with the inputs and outputs from " + monitor.getName() + ":", e);
			monitor.fail(e);
		}
		finally
		{
			try
			{
				// Only monitors that did work are registered. Errors here are logged so that
				// finalisation still happens.
				if (monitor.hasDoneAnyWork() && jobTracking != null)
				{
					JobSummary summary = jobTracking.registerJob(monitor);
					summary.setAttempts(attemptCounter);
					summary.setExecutionTime(executionTime);
				}
			}
			catch (Exception e)
			{
				logger.warn("Exception while recording job summary:", e);
			}
			
			try
			{
				// Setting FINALISED before clean-up wakes every thread waiting on this monitor.
				// Moving here from a status before COMPLETE skips onCompletion.
				monitor.setStatus(ExecutionStatus.FINALISED);
				monitor.cleanUp();
			}
			catch (Exception e)
			{
				logger.warn(monitor.getName() + " failed when performing finalisation and clean up:", e);
			}
			
			// Paired with registerTaskThread at the start, and reached on every path.
			runner.deregisterTaskThread(Thread.currentThread());
			runner.taskCompleted(monitor);
		}
	}

	protected abstract void launch() throws InterruptedException;

}

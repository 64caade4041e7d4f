package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;
import org.cyrelin.common.exception.ExceptionUtils;
import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tracking.JobSummary;
import org.cyrelin.workflow.tracking.JobTrackingRegister;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable for launching a {@link TaskMonitor} in a background thread.
 */
public abstract class TaskRunnerBackgroundRunnable implements Runnable
{
    /**
     * Messages from this class are logged under TaskMonitor's logger category.
     */
    protected Logger logger = LoggerFactory.getLogger(TaskMonitor.class);
    
    protected TaskRunnerImpl myTaskRunner;
    protected TaskRunner globalTaskRunner;
    protected TaskMonitor monitor;
    protected JobTrackingRegister jobTracking;

	public TaskRunnerBackgroundRunnable(TaskRunnerImpl myRunner, TaskRunner globalRunner, TaskMonitor monitor, JobTrackingRegister jobTracking)
    {
    	myTaskRunner = myRunner;
		globalTaskRunner = globalRunner;
		this.monitor = monitor;
		this.jobTracking = jobTracking;
	}



	@Override
    public void run()
	{
		try
		{
			// Every exit path below deregisters this thread, both on normal return and on a throw.
			myTaskRunner.registerTaskThread(Thread.currentThread());
			
			runInternal();
		}
		catch (Throwable e)
		{
			try
	        {
				monitor.setStatus(ExecutionStatus.FINALISED);
				myTaskRunner.taskCompleted(monitor);
	        }
	        catch (Exception e1)
	        {
	        	Throwable t = ExceptionUtils.innermostThrowable(e1);
	            logger.warn("{} failed when performing finalisation and clean up:", monitor.getName(), t);
	        }
			finally
			{
				myTaskRunner.deregisterTaskThread(Thread.currentThread());
			}

			// Finalisation and deregistration run before rethrowing, so the runner always hears of
			// completion even when runInternal throws. A Throwable can be rethrown here because
			// the try block throws only unchecked exceptions.
			throw e;
		}
		
        try
        {
        	monitor.setStatus(ExecutionStatus.FINALISED);
        	myTaskRunner.taskCompleted(monitor);
        }
        catch (Exception e)
        {
        	Throwable t = ExceptionUtils.innermostThrowable(e);
            logger.warn("{} failed when performing finalisation and clean up:", monitor.getName(), t);
        }		
        finally
        {
			myTaskRunner.deregisterTaskThread(Thread.currentThread());
        }
	}
	
	protected void runInternal()
	{
		Task task = monitor.getTask();
		logger.debug("Thread started for job " + monitor.getName());


		/*
		 * Should not be in here if the job is already complete or is actually
		 * running at the moment. This would suggest that launchTask() was called more than once
		 * on the same task.
		 */
		
		switch (monitor.getStatus())
		{
			// Running, complete or finalised monitors are refused, because a second thread for the
			// same monitor would launch the task twice.
			case RUNNING:
			case COMPLETE:
			case FINALISED:
				throw new IllegalStateException("Starting a task thread for monitor " + monitor.getName() +
						" when it is already in the state " + monitor.getStatus());
				
			default:
				break;
		}

		// Nothing has been done yet; the job is only registered with the JobTrackingRegister
		// if some work gets done.
		monitor.setAnyWorkDone(false);
		boolean proceed = true;
		
		TaskController controller = monitor.getTaskController();
		if (controller != null)
		{
			try
			{
				// This is the first controller hook, called before inputs and outputs are
				// prepared. beforeTaskExecution is the second, called after the precedents have
				// run.
				proceed = controller.beforeExecution(monitor);
			}
			catch (ExecutionException e)
			{
				monitor.fail(e);
				// This return happens before the try block, so no job summary is recorded and
				// cleanUp is not called; run still finalises the monitor.
				return;
			}
			catch (Throwable e)
			{
				monitor.fail(new ExecutionException(task, "Cannot run task as an error has been raised from its controller.", e));
				return;
			}
			
			if (!proceed)
			{
				if (!monitor.isDependedUpon())
				{
					// The task can be skipped unless other tasks depend on it, in which case
					// running it makes its outputs available to them.

					logger.debug("Task {} is not being run since its controller indicates to skip it and it isn't required by any other task.", task.getName());
					return;
				}
				logger.warn("Task {} is flagged to be skipped, but it is depended upon by one or more other tasks.", task.getName());
				logger.warn("Since its outputs may be necessary for dependent tasks, it will be run anyway.");
			}
		}				
		
		ExecutionSummary esummary = new ExecutionSummary();
		
		try
		{
			monitor.prepareInputsAndOutputs();

			// Set up the precedents, if necessary.
			// We only need to do this if the inputs haven't been found OR we must run if we can.
			// If we are able to run that means we've not gone through preparation of the task, so these
			// would have been set up in prepareInputsAndOutputs.
		
			// This in turn saves us having to create any further monitors for predecessor tasks if execution can be
			// shortcut by finding the outputs.

			boolean precedentsDidAnything = runPrecedents();

			proceed = true;
			if (controller != null)
			{
				try
				{
					proceed = controller.beforeTaskExecution(monitor);
				}
				catch (ExecutionException e)
				{
					monitor.fail(e);
					// Returns from here on pass through the finally block, so cleanUp runs and the
					// job is registered if any work was done.
					return;
				}
				catch (Throwable e)
				{
					monitor.fail(new ExecutionException(task, "Cannot run task as an error has been raised from its controller.", e));
					return;
				}
			}
			
			if (!proceed)
			{
				if (!monitor.isDependedUpon())
				{
					// The task can be skipped unless other tasks depend on it, in which case
					// running it makes its outputs available to them.

					logger.debug("Task {} is not being run since its controller indicates it doesn't need to run after all, and it isn't required by any other task.", task.getName());
					return;
				}
				logger.warn("Task {} is flagged not to execute, but it is depended upon by one or more other tasks.", task.getName());
				logger.warn("Since its outputs may be necessary for dependent tasks, it will be run anyway.");
			}

			runTaskAfterPrecedents(precedentsDidAnything, esummary);
		}
		catch (ExecutionException e)
		{
			logger.error("Problems with the inputs and outputs from {}:", monitor.getName(), e);
			monitor.fail(e);
		}
		finally
		{
			try
			{
				// Only jobs that did work are registered with the tracker, and a failure while
				// recording the summary does not prevent cleanUp.
				if (monitor.hasDoneAnyWork() && jobTracking != null)
				{
					JobSummary summary = jobTracking.registerJob(monitor);
					summary.setAttempts(esummary.attemptCounter);
					summary.setElapsedTime(esummary.monitorLaunch, esummary.monitorComplete);
				}
			}
			catch (Exception e)
			{
				logger.warn("Exception while recording job summary:", e);									
			}

			try
			{
				monitor.cleanUp();
			}
			catch (Exception e)
			{
				logger.warn(monitor.getName() + " failed when performing finalisation and clean up:", e);
			}
		}
	}
	

	/**
	 * A method to be implemented by subclasses to actually carry out the
	 * next stage of execution. This includes starting the execution, setting
	 * up and managing resources, and waiting for completion. The outputs
	 * of the launch should be found in the {@link TaskMonitor} passed
	 * into the constructor of TaskRunner. This monitor should be updated
	 * with the final execution status of the task, and any exception throw
	 * if it failed.
	 * 
	 * @throws InterruptedException 
	 */
	protected abstract void launch() throws InterruptedException;
	
	
	/**
	 * Handle the running of predecessors.
	 * @return Whether or not any precedents did anything.
	 */
	private boolean runPrecedents()
    {
        // Precedents are consulted only when the task must run, or when neither its outputs nor
        // its inputs are already present. Found outputs or inputs let the task skip creating
        // monitors for its predecessors.
        boolean precedentsNeedToRun = monitor.mustRun() ||
                                      (!monitor.outputsCorrect(IORequired.NICE) &&
                                       !monitor.inputsCorrect(IORequired.NICE));
        
        boolean precedentsDidAnything = false;
        if (precedentsNeedToRun)
        {
        	List<TaskMonitor> precedents = Collections.emptyList();
    		Task task = monitor.getTask();
        	
            try
            {
                List<Task> parentTemplates = task.getDependencies().getPrecedingTasks();

                if (parentTemplates.isEmpty())
                {
                    // There are no precedence tasks to check, so we will at least look for
                    // required inputs before running.
                    if (!monitor.inputsCorrect(IORequired.MUST))
                    {
                        IncorrectInputsException exception =
                        		new IncorrectInputsException(task, "Inputs for task " + monitor.getName() + " are missing or wrong.", monitor.getConfiguration());
                        monitor.getIncorrectInputs(IORequired.MUST, exception);
                        throw exception;
                    }
                }
                else
                {
                    if (monitor.isPrecedentsSet())
                    {
                        // The precedents already exist, so only start those that haven't started yet.
                        precedents = monitor.getPrecedents();
                        for (TaskMonitor precedent : precedents)
                        {
                            // The READY check and execute run under the precedent's lock, so
                            // another thread locking the same monitor cannot act between them.
                            // Executing it twice would make its second thread throw
                            // IllegalStateException in runInternal.
                            synchronized (precedent)
                            {
                                if (precedent.getStatus() == ExecutionStatus.READY)
                                    globalTaskRunner.execute(precedent);
                                else
                                {
                                    if (logger.isDebugEnabled())
                                        logger.debug("Precedent task " + precedent.getTask().getName() + " to task " + monitor.getName() +
                                                  " has already started, so will wait for completion. (Current state = "
                                                  + precedent.getStatus() + ")");
                                }
                            }
                        }
                    }
                    else
                    {
                        precedents = new ArrayList<TaskMonitor>(parentTemplates.size());
                        for (Task precedentTemplate : parentTemplates)
                        {
                            TaskMonitor precedent = globalTaskRunner.prepareTask(monitor.getConfiguration(), precedentTemplate);
                            // Marking the precedent as depended upon stops its own controller from
                            // skipping it, since skipping is allowed only when isDependedUpon is
                            // false.
                            precedent.setDependedUpon();
                            precedents.add(precedent);
                            globalTaskRunner.execute(precedent);
                        }
                    }

                    // Precedents are waited on in list order, and the first failure throws, so
                    // later precedents are not waited for.
                    for (TaskMonitor precedent : precedents)
                    {
                        // Wait for each precedent and stop if any of them failed.

                        precedent.waitFor();

                        if (precedent.isSuccessful())
                            logger.debug("Predecessor task " + precedent.getTask() + " completed.");
                        else
                            throw new DependencyFailureException(task, precedent.getTask(),
                                    "Could not run because " + precedent.getTask() + " failed.",
                                    precedent.getFailure());
                    }

                    // Task cannot run if necessary outputs are not present.
                    switch (monitor.getStatus())
                    {
                        // Inputs and outputs are prepared again only for tasks not yet running,
                        // because the precedents may have just produced the inputs.
                        case PREPARED:
                        case READY:
                            // Only need to redo these if the task is not running, because this
                            // method will have been invoked for a reason other than being the
                            // dependency of another task. If the task is running and it is called
                            // from one of these, then inputs are correct.
                            monitor.prepareInputsAndOutputs();
                            break;

                        default:
                            break;
                    }

                    if (!monitor.inputsCorrect(IORequired.MUST))
                    {
                        IncorrectInputsException exception =
                                new IncorrectInputsException(task, "Inputs for task " +
                                                monitor.getName() + " are not correct, despite running predecessors.", monitor.getConfiguration());
                        monitor.getIncorrectInputs(IORequired.MUST, exception);
                        throw exception;
                    }
                }
            }
            catch (InterruptedException e)
            {
                // An interruption marks the monitor as failed without an exception, and the task
                // is then not launched.
                monitor.fail();
                logger.warn(monitor.getName() + " interrupted while waiting for a preceding task to complete.");
            }
            catch (ExecutionException e)
            {
                monitor.fail(e);
                // This marks work as done so the job is still registered with the tracker in
                // runInternal's finally block, even though the task itself never launched.
                monitor.setAnyWorkDone(true);
                logger.error("Error running predecessor to {}", monitor.getName(), e);
            }

            // precedents is still empty when there are no preceding tasks or when an exception
            // came before it was assigned. Once the result is true, hasDoneAnyWork is not called
            // on the remaining precedents.
            for (TaskMonitor precedent : precedents)
            	precedentsDidAnything = precedentsDidAnything || precedent.hasDoneAnyWork();
        }
        return precedentsDidAnything;
    }
    
	private void runTaskAfterPrecedents(boolean precedentsDidAnything, ExecutionSummary summary)
	{
		Task task = monitor.getTask();
		
    	try
        {
    		// The task reruns whenever a precedent did work, since its existing outputs may be
    		// stale even if they are present.
    		boolean needsToRun = precedentsDidAnything ||
				  				 task.isRunAlways() ||
				  				 !monitor.outputsCorrect(IORequired.NICE);

            // runPrecedents records its failures through monitor.fail rather than throwing, so
            // hasFailure is what stops a task from launching after a failed or missing precedent.
            if (needsToRun && !monitor.hasFailure() && monitor.inputsCorrect(IORequired.MUST))
            {
            	monitor.setAnyWorkDone(true);
            	
            	myTaskRunner.centralLogger.taskStarted(monitor);

                int attempt = 1;
                boolean retry = true;
                while (retry)
                {
                    // The attempt count is only logged when more than one attempt is configured.
                    if (task.getAttempts() > 1)
                        logger.info("Running task {}, attempt {} of {}.",
                                new Object[] { monitor.getName(), attempt, task.getAttempts() });

                    // The launch and completion times are reset on each retry, so the recorded
                    // elapsed time covers only the last attempt.
                    summary.monitorLaunch = System.currentTimeMillis();

                    // Prepare the inputs and outputs.
                    monitor.prepareInputsAndOutputs();

                    // Launch the job and wait for completion.
                    launch();

                    summary.monitorComplete = System.currentTimeMillis();

                    // See if the task succeeded.
                	
            		if (monitor.isSuccessful())
            		{
                        // Check the outputs have all the right values.
            		    if (!monitor.outputsCorrect(IORequired.MUST))
            		    {
            		        // A launch that reports success without producing every MUST output is
            		        // turned into a failure, which then goes through the retry checks
            		        // below.
            		        IncorrectOutputsException exception =
            		                new IncorrectOutputsException(task, "Task " + monitor.getName() +
            		                        " supposedly succeeded, but not all outputs have been produced.", monitor.getConfiguration());
            		        monitor.getIncorrectOutputs(IORequired.MUST, exception);
            		        monitor.fail(exception);
            		    }
            		}
            		
            		// No retry is the default; only the memory and retryable-failure branches
            		// below turn it back on.
            		retry = false;
            		
    	            // If the task was not successful, determine if another attempt is required.
        			
    	            if (!monitor.isSuccessful())
    	            {
    	            	// A task that failed for lack of memory is run again with more memory,
    	            	// as long as more can be given to it.
    	            	
    	            	if (monitor.failedBecauseOfMemory())
    	            	{
    	            		if (monitor.canIncreaseMemory())
    	            		{
    	            			// Shifting right by 10 divides by 1024, so a return of 2097152
    	            			// logs as 2048. This path does not increment attempt, so memory
    	            			// retries use none of the task's attempts; only canIncreaseMemory
    	            			// bounds them.
    	            			long memoryMB = monitor.increaseMemory() >> 10;
    	            			logger.warn("Task " + monitor.getName() + " failed because of a lack of memory.");
    	            			logger.warn("There is scope for increasing the memory given to the job, so trying again with " + memoryMB + " Mb.");
    	            			monitor.reset();
    	            			summary.monitorComplete = 0l;   	            			
    	            			summary.monitorLaunch = 0l;
    	            			retry = true;
    	            		}
    	            		else
    	            		{
    	            			logger.error("Task " + monitor.getName() + " failed because of a lack of memory.");
    	            			logger.error("No more memory can be given to this task.");
    	            			if (task.getAttempts() > 1)
    	            				logger.error("Further retries would fail in the same way, so stopping now.");
    	            		}
    	            	}
    	            	else
    	            	{
    		            	logger.debug("Task {} failed on attempt {} of {}.",
    			        			new Object[] { monitor.getName(), attempt, task.getAttempts() });

    			            // Should we attempt to retry?
    			        	
    		            	if (attempt < task.getAttempts())
    		            	{
    			            	try
    			            	{
    			            		Throwable failure = monitor.getFailure();
    			            		if (failure != null)
    			            		{
    			            			logger.debug("The failure was {}: {}", ClassUtils.getShortClassName(failure.getClass()), failure.getMessage());
    			            			// The failure is rethrown only so the catch clauses below
    			            			// can choose by its type whether a retry is allowed.
    			            			throw failure;
    			            		}
    			            		else
    			            			logger.debug("With no exception to work with, {} cannot be retried.", monitor.getName());
    			            	}
    			            	catch (ExecutionException e)
    			            	{
    			            		// Only retry when the failure says it can be retried.
    			            		
    			            		if (e.canRetry())
    			            		{
    				                    // Clean up and reset so we're ready to open further attempts.
    				                    try
    				                    {
    				                    	// A failed clean-up is only logged, and the retry
    				                    	// still goes ahead.
    				                    	monitor.cleanUpForRetry();
    				                    }
    				                    catch (Exception e2)
    				                    {
    				                        logger.warn(monitor.getName() + " failed when performing clean up before retry:", e2);
    				                    }

    			            			monitor.reset();
    						            summary.monitorComplete = 0l;
    						            summary.monitorLaunch = 0l;
    
    						            retry = true;
    						            attempt++;
    						            
    						            logger.info("Have at least one attempt at running {} available, so retrying.", monitor.getName());
    			            		}
    			            		else
    			            			logger.debug("The type of failure means {} cannot be retried.", monitor.getName());
    			            	}
    			            	catch (Throwable t)
    			            	{
    			            		// Any other failure is just noted as not going to be retried.
    			            		logger.debug("Cannot retry {} when the failure is a {}.",
    			            				monitor.getName(), ClassUtils.getShortClassName(t.getClass()));
    			            	}
    		            	}
    		            	else
    		            		logger.debug("No further attempts available to retry {}.", monitor.getName());
    	            	}
    	            }
                }
                
                // attemptCounter stays null when the loop never ran. Memory retries are not
                // counted in it.
                summary.attemptCounter = attempt;

                if (!monitor.isSuccessful())
                {
                	logger.error("Task " + monitor.getName() + " failed.");

                    if (monitor.getFailure() != null)
                        logger.error("Reason for failure:", monitor.getFailure());
                }
    	    }
        } 
        catch (ExecutionException e)
        {
        	logger.error("Failed to run task {}:", monitor.getName(), e);
            monitor.fail(e);
        }
    	catch (InterruptedException e)
    	{
    		logger.error("Monitor interrupted while waiting for execution.");
    		monitor.fail(e);
    	}
	}
	
	/**
	 * Carries timings and the attempt count from runTaskAfterPrecedents to the job summary in
	 * runInternal. Zero times mean no launch has finished since the last reset.
	 */
	private static class ExecutionSummary
	{
		Integer attemptCounter = null;
		long monitorLaunch = 0l;
		long monitorComplete = 0l;
	}
}

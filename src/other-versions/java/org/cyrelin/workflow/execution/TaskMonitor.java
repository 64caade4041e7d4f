package org.cyrelin.workflow.execution;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections15.comparators.NullComparator;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.SpecialisationSet;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.springframework.context.ApplicationContext;

/**
 * Controls and monitors the execution of a single task.
 */
public abstract class TaskMonitor implements Runnable, Dependable
{
	/**
	 * Result from {@link #testForSuccess()}.
	 */
	public enum TestForSuccessResult
	{
		SUCCESS,
		FAILURE,
		UNKNOWN
	}
	
	/**
	 * Compares TaskMonitor objects using their {@link #getName()} methods.
	 */
	public static final Comparator<TaskMonitor> NAME_COMPARATOR = new NameComparator();
	
	/**
	 * Compares TaskMonitor objects using their {@link #getJobName()} methods.
	 */
	public static final Comparator<TaskMonitor> JOB_NAME_COMPARATOR = new JobNameComparator();
	
	/**
	 * Suffix for temporary files.
	 */
	static final String TEMPORARY_SUFFIX = ".pipetemp";
	
	/*
	 * Fields 
	 * ======
	 */
	
	/**
	 * Logging.
	 */
	protected Log logger = LogFactory.getLog(TaskMonitor.class);
	
	/**
	 * The application context.
	 */
	protected ApplicationContext applicationContext;
	
	/**
	 * The task this object is monitoring.
	 */
	protected final Task task;
	
	/**
	 * The name of this TaskMonitor. NOT the same as the task name so that
	 * repeated specialisations of a task can have separate names.
	 */
	private String name;
	
	/**
	 * The name of the job submitted to the execution system.
	 * Not always unique, especially for jobs within for-each sets.
	 */
	private String jobName;
	
	/**
	 * The configuration of the pipeline.
	 */
	protected PipelineConfig pipelineConfig;
	
	/**
	 * Whether to delete outputs on failure of a process.
	 * The outputs are deleted only if both configuration options are true:
	 * - this field, typically set globally
	 * - setting of the output to be deleted
	 */
	protected boolean deleteOutputsOnFailure = true;
	
	/**
	 * The status of the execution of the job, for example {@link ExecutionStatus#RUNNING}.
	 * 
	 */
	private ExecutionStatus status = ExecutionStatus.READY;
	
	/**
	 * Whether the execution was a success. Initialised to true. Gets set to false if
	 * a failure is acknowledged or a main task is determined to have an error despite
	 * exit status 0.
	 */
	/*
	 * What is the difference between this and the failure field?
	 * 
	 * The failure field stores any exception that may have arisen during processing,
	 * for example when preparing execution, or when trying to start a job. Its existence
	 * means that this task monitor has not succeeded. However, if no failure is present,
	 * the task could still have failed if the execution of the actual executable did not
	 * give an exit code of zero or some other sentinel used by the specialised task monitor.
	 * OverallSuccess records this.
	 */
	protected boolean overallSuccess = true;
	
	/**
	 * The map of arguments to their values, specific to this task.
	 */
	protected Map<String, Object> arguments = new HashMap<String, Object>();
	
	/**
	 * The map of input name to file set.
	 * This is not the same as the files (or Input objects) associated with the task
	 * to which this monitor points, due to for-each tasks or similar.
	 */
	protected Map<String, File[]> inputs = new HashMap<String, File[]>();
	
	/**
	 * The defined final/correct output (when work complete) for this task as a map of output name to file set.
	 */
	private Map<String, File[]> outputsFinal = new HashMap<String, File[]>();
	
	/**
	 * The current output files being written by this task, ie. files to use
	 * while work is in progress.
	 */
	protected Map<String, File[]> outputs = new HashMap<String, File[]>();
	
	/**
	 * The failure reason if there was one. Use of this is not mandatory; this
	 * may be left null and the overallSuccess flag set to false (and the failure
	 * reason recorded in the log) if the exit code from the executable isn't zero.
	 */
	private Throwable failure;
	
	/**
	 * Records if the precedents of this task have been set yet.
	 */
	protected boolean precedentsSet;
	
	/**
	 * The monitors for the tasks that precede this task monitor's task.
	 */
	protected List<TaskMonitor> precedents = new ArrayList<TaskMonitor>();
	
	/**
	 * True if this task must run as part of the workflow. That is, there are changes
	 * upstream and therefore this task cannot be considered to be correct
	 * and will need to be hooked to the execution framework if it wants to be run.
	 */
	protected boolean mustRun;
	
	/**
	 * True if this task monitor has performed any work during its life.
	 * This only becomes true if the work it does <em>matter</em>; so a successful
	 * execution where all the outputs were correct but not out of date does not count.
	 * This is used so that any successor monitors can know if they themselves should
	 * actually do work in situations where they might appear to need to run but in
	 * reality there would be no difference if they weren't run.
	 */
	protected boolean anyWorkDone;
	
	/**
	 * Delegate to perform the technical operations, specialised at construction time.
	 */
	protected TaskMonitorDelegate delegate;
	
	
	/*
	 * Construction
	 * ============
	 */
	
	/**
	 * Create a task monitor. Depending on the work the monitor must do, {@link #afterCreation()}
	 * may need to be called once the task monitor is ready.
	 * @param appContext The application context.
	 * @param config The pipeline configuration holding the tasks and job config.
	 * @param task The task this is for.
	 * @throws ExecutionException if anything goes wrong.
	 */
	protected TaskMonitor(ApplicationContext appContext, PipelineConfig config, Task task) throws ExecutionException
	{
		super();
		
		this.applicationContext = appContext;
		this.pipelineConfig = config;
		this.task = task;
		
		name = task.getName();
		
		// Provisional; setPrecedents recomputes this once the predecessors are known.
		mustRun = task.isRunAlways();
		
		if (task instanceof SpecialisationSet)
		{
			delegate = new SpecialisationSetTaskMonitorDelegate(this);
		}
		else
		{
			delegate = new StandardTaskMonitorDelegate(this);
		}
		
		// Options
		
		CommandLineOptions options = applicationContext.getBean("commandLineOptions", CommandLineOptions.class);
		assert options != null : "No command line options bean in application context.";
		// Outputs are deleted on failure unless the never-delete option is given.
		deleteOutputsOnFailure = !options.hasOption("never-delete");
		
		// Inputs and outputs maps.
		
		for (Input input : task.getInputs())
		{
			// Names are registered with null values so that setInput and setOutput accept only
			// names the task declares. The files are filled in by prepareInputsAndOutputs.
			inputs.put(input.getName(), null);
		}
		
		for (Output od : task.getOutputs())
		{
			outputsFinal.put(od.getName(), null);
			outputs.put(od.getName(), null);
		}
	}
	
	/**
	 * Run after construction to determine the inputs and outputs.
	 * @throws ExecutionException if anything goes wrong with inputs and outputs.
	 */
	protected void afterCreation() throws ExecutionException
	{
		assert status == ExecutionStatus.READY;
		
		prepareInputsAndOutputs();
	}
	
	
	/*
	 * Getting and setting
	 * ===================
	 */
	
	/**
	 * Return the list of tasks preceding the task this monitor is for.
	 * The list is unmodifiable.
	 */
	public List<TaskMonitor> getPrecedents()
	{
		return Collections.unmodifiableList(precedents);
	}
	
	/**
	 * Set the predecessor tasks of this task.
	 */
	public void setPrecedents(List<TaskMonitor> precedents)
	{
		this.precedents.clear();
		this.precedents.addAll(precedents);
		precedentsSet = true;
		
		// Recomputed from scratch as run-always or any precedent that must run. Each precedent's
		// flag is read as it stands now, so precedents need their own precedents set first for the
		// requirement to carry down the chain.
		mustRun = task.isRunAlways();
		
		if (! mustRun)
		{
			for (TaskMonitor tm : this.precedents)
			{
				mustRun = mustRun || tm.mustRun();
			}
		}
	}
	
	/**
	 * Return true if the precedents to this task have already been set.
	 */
	public boolean isPrecedentsSet()
	{
		return precedentsSet;
	}
	
	public boolean mustRun()
	{
		return mustRun;
	}
	
	/**
	 * Return the memory requested by this task.
	 * Most task monitors don't use this, so this class returns 0.
	 */
	public long getCurrentMemory()
	{
		return 0L;
	}
	
	/**
	 * Return true if memory can be increased.
	 * Most task monitors don't use this, so this class returns false.
	 */
	public boolean canIncreaseMemory()
	{
		return false;
	}
	
	/**
	 * Increase the memory for this task and return the resulting value.
	 * Most task monitors don't use this, so this class returns 0.
	 */
	public long increaseMemory()
	{
		return 0L;
	}
	
	/**
	 * Return the number of processors requested by this task.
	 * Most task monitors don't use this, so this class returns 1.
	 */
	public int getNumberOfProcessors()
	{
		return 1;
	}
	
	/**
	 * Return the current execution status.
	 */
	public final ExecutionStatus getStatus()
	{
		return status;
	}
	
	/**
	 * Set the current status and notify.
	 */
	public final synchronized void setStatus(ExecutionStatus newStatus)
	{
		if (newStatus != status)
		{
			// Statuses may only move forward by their order value. Repeating the current status
			// does nothing, so onCompletion cannot run twice through here.
			if (newStatus.order < status.order)
			{
				throw new IllegalStateException(newStatus + " is earlier in the life cycle of a task monitor that " + status);
			}
			
			try
			{
				// onCompletion runs only on the move into COMPLETE, while status still holds the
				// earlier value. A jump straight to FINALISED skips it.
				if (newStatus == ExecutionStatus.COMPLETE)
				{
					onCompletion();
				}
			}
			finally
			{
				// Assigned in finally so that the status still advances, and threads in waitFor
				// are still woken, even if onCompletion throws.
				status = newStatus;
				notifyAll();
			}
		}
	}
	
	/**
	 * Reset the state to {@link ExecutionStatus#PREPARED}, clearing the {@link #overallSuccess} flag and
	 * setting {@link #failure} to null.
	 * TODO This is called in situations where multiple attempts are allowed on a job;
	 *      this should probably only be run if the failure recorded for this is a job
	 *      exception. Why would we want to re-run a job that fails when preparing inputs
	 *      and outputs for example?
	 * 
	 * @throws ExecutionException repeated from {@link #prepareInputsAndOutputs()}
	 */
	protected void reset() throws ExecutionException
	{
		overallSuccess = true;
		failure = null;
		// Assigned directly rather than through setStatus, which would reject PREPARED as earlier
		// in the life cycle. It must be set before prepareInputsAndOutputs, which refuses RUNNING,
		// COMPLETE and FINALISED.
		status = ExecutionStatus.PREPARED;
		prepareInputsAndOutputs();
	}
	
	/**
	 * Return the name of this monitor, this will in most cases be the name of the wrapped task
	 * but for specialisation sets it will be the name of a specific specialisation.
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Return the name of this task as used when submitting jobs to execution software.
	 * For tasks in for-each sets, the job name will be the same, but the names will be distinct.
	 */
	public String getJobName()
	{
		return jobName;
	}

	/**
	 * Set the name of the job to submit to the grid. This is not the same as the name returned
	 * by getName due to for-each tasks.
	 * @param jobName
	 */
	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}
	
	@Override
	public boolean isSuccessful()
	{
		// UNKNOWN counts as unsuccessful, as does any result before the status is finished.
		return status.isFinished() && testForSuccess() == TestForSuccessResult.SUCCESS;
	}
	
	/**
	 * Return whether the task was successful, as determined by the nature of the task,
	 * ie. return code for normal tasks and subtasks for specialisation sets.
	 */
	protected abstract TestForSuccessResult testForSuccess();
	
	/**
	 * Mark this TaskMonitor as failed without recording a cause.
	 */
	public void fail()
	{
		fail(null, false);
	}
	
	/**
	 * Set the failure recorded against this TaskMonitor.
	 * A warning will be logged if a failure has already been recorded.
	 * @param cause Cause of the failure, if known.
	 */
	public void fail(Throwable cause)
	{
		fail(cause, false);
	}
	
	/**
	 * Set the failure recorded against this TaskMonitor.
	 * A warning will be logged if a failure has already been recorded and the replace
	 * flag is false.
	 * @param cause Cause of the failure, if known.
	 * @param canReplace If true, the given cause will replace a previous cause if it is not null.
	 *     If false, a warning will be given if a previous cause has already been recorded and
	 *     the new cause will not be recorded.
	 */
	public void fail(Throwable cause, boolean canReplace)
	{
		// The success flag is cleared even for a null cause, but a null cause never replaces or
		// clears a recorded failure.
		overallSuccess = false;
		
		if (cause != null)
		{
			if (failure == null || canReplace)
			{
				failure = cause;
			}
			else
			{
				logger.warn("A failure has already been set on the monitor " + name);
			}
		}
	}
	
	/**
	 * Return if this task failed because of a lack of memory.
	 */
	public boolean failedBecauseOfMemory()
	{
		return false;
	}
	
	/**
	 * Wait for execution to finish.
	 */
	@Override
	public synchronized void waitFor() throws InterruptedException
	{
		// Only FINALISED ends the wait; reaching COMPLETE wakes the thread, but it waits again.
		// setStatus notifies while holding this same lock.
		while (status != ExecutionStatus.FINALISED)
		{
			wait();
		}
	}
	
	/**
	 * Return the task template this is monitoring.
	 */
	@Override
	public Task getTask()
	{
		return task;
	}
	
	/**
	 * Return the configuration this monitor was constructed with.
	 */
	public PipelineConfig getConfiguration()
	{
		return pipelineConfig;
	}
	
	/**
	 * Return whether the outputs from this monitor's task are all correct, ie. exist and are up to date.
	 * This depends on the state at the time the method is called. While the task monitor is running,
	 * the working output files used during execution are checked; otherwise the final output files are.
	 * @returns Result as described above.
	 */
	public boolean outputsCorrect()
	{
		switch (status)
		{
			// While running, the working files are the ones being written. In every other status,
			// including before launch, the final names are checked.
			case RUNNING:
				return delegate.outputsCorrect(outputs);
			
			default:
				return delegate.outputsCorrect(outputsFinal);
		}
	}
	
	/**
	 * Convenience method to test the final outputs. This is used in multiple places
	 * so there is a final method to avoid rogue subclasses messing up the detail.
	 */
	protected final boolean finalOutputsCorrect()
	{
		return delegate.outputsCorrect(outputsFinal);
	}
	
	/**
	 * Add information about any incorrect or missing outputs to the given exception.
	 */
	public void getIncorrectOutputs(IncorrectOutputsException exception)
	{
		delegate.getIncorrectOutputs(outputsFinal, exception);
	}
	
	/**
	 * Return whether the inputs for this monitor's task are all correct.
	 * This depends on the state at the time the method is called.
	 */
	public boolean inputsCorrect()
	{
		return delegate.inputsCorrect(inputs);
	}
	
	/**
	 * Add information about any incorrect or missing inputs to the given exception.
	 */
	public void getIncorrectInputs(boolean requiredOnly, IncorrectInputsException exception)
	{
		delegate.getIncorrectInputs(inputs, requiredOnly, exception);
	}
	
	@Override
	public Throwable getFailure()
	{
		return failure;
	}
	
	/**
	 * Return true if a failure has been recorded against this monitor.
	 */
	public boolean hasFailure()
	{
		return failure != null;
	}
	
	/**
	 * Clears any failure that may have occurred.
	 */
	protected void clearFailure()
	{
		failure = null;
	}
	
	/**
	 * Return true if this task monitor has performed any work during its life.
	 * This only becomes true if the work it does <em>matter</em>; so a successful
	 * execution where all the outputs were correct but not out of date does not count.
	 * This is used so that any successor monitors can know if they themselves should
	 * actually do work in situations where they might appear to need to run but in
	 * reality there would be no difference if they weren't run.
	 */
	@Override
	public boolean hasDoneAnyWork()
	{
		return anyWorkDone;
	}
	
	public void setAnyWorkDone(boolean anyWorkDone)
	{
		this.anyWorkDone = anyWorkDone;
	}
	
	
	/**
	 * Look up a property by name (using JavaBeans conventions) and return that value. An exception
	 * will occur if this object doesn't have a property with the given name, or its type
	 * can't be cast to the given class.
	 * @param name Name of the property.
	 * @param clazz Type to use to cast the value from the property.
	 * @returns The value of the property as a value of the given class.
	 * @throws ClassCastException If the value of the property cannot be cast to the given class.
	 */
	public <T> T getProperty(String name, Class<T> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(this, name);
		
		Class<?> descriptorClass = descriptor.getPropertyType();
		
		// Passes only when clazz is the property's declared type or a supertype of it.
		if (! clazz.isAssignableFrom(descriptorClass))
		{
			throw new ClassCastException("Error getting property \"" + name + "\" on " + getClass().getName() + ": cannot assign a " + descriptorClass.getName() + " as a " + clazz.getName());
		}
		
		@SuppressWarnings("unchecked")
		T value = (T) PropertyUtils.getProperty(this, name);
		
		return value;
	}
	
	/**
	 * Return the value of the named argument.
	 * @param name Name of the argument.
	 */
	public Object getArgument(String name)
	{
		return arguments.get(name);
	}
	
	/**
	 * Return the file(s) corresponding to the named input.
	 * @param name Name of the input wanted.
	 */
	public File[] getInput(String name)
	{
		return inputs.get(name);
	}
	
	/**
	 * Set the value of an existing input to a set of files. A null file array
	 * is stored as an empty array.
	 * <p>
	 * This method does not physically create files on the file system.
	 */
	public void setInput(String name, File[] files)
	{
		if (! inputs.containsKey(name))
		{
			throw new IllegalArgumentException("Cannot create new inputs with setInput");
		}
		
		// Null is stored as an empty array, so readers of this entry see zero files rather than
		// null.
		inputs.put(name, files == null ? FileUtils.EMPTY_FILE_ARRAY : files);
	}
	
	/**
	 * Return the full and real output for the named output.
	 * Very similar to {@link #getInput getInput}.
	 * @param name Name of the output wanted.
	 */
	public File[] getOutput(String name)
	{
		return outputsFinal.get(name);
	}
	
	/**
	 * Set the value of an existing output to a set of files. A null file array
	 * is stored as an empty array.
	 * <p>
	 * This method does not physically create files on the file system.
	 */
	public void setOutput(String name, File[] files)
	{
		// Only the final-name map is set. The working-name entry in outputs is left as it was.
		if (! outputsFinal.containsKey(name))
		{
			throw new IllegalArgumentException("Cannot create new outputs with setOutput");
		}
		
		outputsFinal.put(name, files == null ? FileUtils.EMPTY_FILE_ARRAY : files);
	}
	
	/*
	 * Monitoring the task processing
	 * ==============================
	 */
	
	
	/**
	 * How this works: The task publishes the inputs and outputs from the task it wraps into
	 * inputs and outputsFinal, which are a Map of names ({@link Input#getName} and {@link Output#getName})
	 * to a File[]. More than one file can correspond to a name (for an output this is indicated by
	 * the {@link Fileset#MULTIPLE MULTIPLE} plurality in the
	 * {@link org.cyrelin.workflow.xml2.tasks.OutputDescriptor output descriptor}).
	 * <p>
	 * {@link org.cyrelin.workflow.xml2.tasks.OutputDescriptor#isSafeNaming() Safe naming} means the
	 * task writes its outputs under working names. In this situation, the outputsFinal map has a
	 * File[] per output name with the real names, and the working file names are recorded in the
	 * outputs map, another Map from output name to File[]. Once the task succeeds, the working
	 * files are renamed to the real names.
	 * <p>
	 * The inputs, outputsFinal and outputs maps are filled during {@link #prepareInputsAndOutputs}.
	 */
	
	/**
	 * Determine the inputs and outputs of the task. If there are any problems, such as multiple
	 * inputs matching when only one was expected, an exception will be thrown.
	 * <p>
	 * The inputs and outputs are stored in {@link #inputs}, {@link #outputsFinal} and {@link #outputs},
	 * which are maps of name to files, along with the arguments.
	 * <p>
	 * This method should be overridden as necessary by subclasses but subclasses must ensure this
	 * superclass method is called first in any overriding.
	 * @throws ExecutionException if something goes wrong.
	 */
	public void prepareInputsAndOutputs() throws ExecutionException  // TODO Why is this public?
	{
		// Refused once the monitor is RUNNING or later. Any earlier status is accepted, so this
		// may be called repeatedly before launch.
		switch (status)
		{
			case RUNNING:
			case COMPLETE:
			case FINALISED:
				throw new IllegalStateException("Cannot prepare inputs and outputs when the task monitor is beyond PREPARED.");
			}
		
		// Do the arguments first so if we only want an argument for a pattern for stuff, we can
		// use the argument in the pattern.
		
		arguments.clear();
		// Arguments are rebuilt from scratch on each call, so an argument no longer on the task
		// does not linger.
		for (Argument arg : task.getArguments())
		{
			ArgumentDescriptor desc = arg.getDescriptor();
			
			// Flag arguments always get a Boolean entry, which is false when the value is null or
			// empty.
			if (desc.hasNoValue())
			{
				// It has no value, so we just need to check if the
				// argument has been given at runtime.
				
				boolean present = StringUtils.isNotEmpty(arg.getValue());
				
				if (present)
				{
					// Set it to true if there is a valid value.
					
					String argValue = pipelineConfig.formatString(arg.getValue());
					// Boolean.parseBoolean gives true only for "true" in any letter case, so a
					// value that formats to "yes" or "1" leaves the flag false.
					present = Boolean.parseBoolean(argValue);
				}
				
				arguments.put(arg.getName(), present);
			}
			else if (arg.getValue() != null)
			{
				// Here we need to convert the value into an argument of the given type.
				
				try
				{
					// Reached only for a non-null value. A valued argument whose value is null
					// gets no map entry, so getArgument returns null for it.
					String formatted = arg.getValue();
					
					if (arg.isEscaped())
					{
						// Escapes are expanded before substitution, so text inserted by
						// formatString is not itself unescaped.
						formatted = StringEscapeUtils.unescapeJava(formatted);
					}

					formatted = pipelineConfig.formatString(formatted);
					
					Object trueArg = desc.getType().convert(formatted, arg.getListDelimiter());
					
					arguments.put(arg.getName(), trueArg);
				}
				catch (ConversionException e)
				{
					// The message quotes the raw value as written, before unescaping and
					// substitution.
					throw new ExecutionException(task,
							"Argument \"" + arg.getName() + "\" cannot be converted into a "
							+ desc.getType().name().toLowerCase()
							+ ": " + arg.getValue());
				}
			}
		}
		
		for (Input input : task.getInputs())
		{
			// Inputs that are not checked keep their earlier value, which is null until first set.
			if (task.shouldCheckInput(input.getName()))
			{
				File[] results = delegate.determineInputFiles(input);
				delegate.checkForIncorrectMultiple(input, results);
				inputs.put(input.getName(), results);
			}
		}
		
		for (Output output : task.getOutputs())
		{
			if (task.shouldCheckOutput(output.getName()))
			{
				// Index 0 holds the final files and index 1 the working files. Both are validated
				// before either map is updated.
				File[][] outputSet = delegate.determineOutputFiles(output);
				delegate.checkForIncorrectMultiple(output, outputSet[0]);
				delegate.checkForIncorrectMultiple(output, outputSet[1]);
				outputsFinal.put(output.getName(), outputSet[0]);
				outputs.put(output.getName(), outputSet[1]);
			}
		}
	}
	
	/**
	 * Does the stuff when the state moves to {@link ExecutionStatus#COMPLETE}.
	 * This redetermines outputs with multiple files and, if the task succeeded,
	 * renames safe named outputs to their final names.
	 * Overriding classes must be able to handle the task having completed successfully or not.
	 */
	protected void onCompletion()
	{
		// Called from setStatus before status is assigned, so the status here is still below
		// COMPLETE.
		assert status.order < ExecutionStatus.COMPLETE.order : "Completion being performed after the monitor " + name + " has moved to " + status;
		
		for (Output od : task.getOutputs())
		{
			// Files matching a multiple-file pattern may only exist once the task has run, so both
			// maps are rebuilt from the file system before success is tested below.
			if (od.getDescriptor().getPlurality() == Fileset.MULTIPLE)
			{
				// Redetermine the files for outputs with multiple files now the task has finished.
				File[][] outputSet = delegate.determineOutputFiles(od);
				outputsFinal.put(od.getName(), outputSet[0]);
				outputs.put(od.getName(), outputSet[1]);
			}
		}
		
		// Rename the safe named outputs after the task has completed.
		
		if (testForSuccess() == TestForSuccessResult.SUCCESS)
		{
			for (Output output : task.getOutputs())
			{
				OutputDescriptor od = output.getDescriptor();
				
				// Only single, safe-named outputs are renamed. Multiple-file outputs are not
				// renamed here.
				if (od.getPlurality() == Fileset.SINGLE && od.isSafeNaming())
				{
					// This should be a single file, so checking it as if it's a single file should be right.
					// But check just to be safe.
					
					File[] real    = outputsFinal.get(output.getName());
					File[] working = outputs.get(output.getName());
					
					// Final and working arrays are paired by index, so both must come from the
					// same determineOutputFiles call. The assertion is active only when assertions
					// are enabled.
					assert real.length == working.length;
					
					for (int i = 0; i < real.length; i++)
					{
						File original = real[i];
						File newFile  = working[i];
						
						// When the working and final names resolve to the same absolute file,
						// there is nothing to move.
						if (! newFile.getAbsoluteFile().equals(original.getAbsoluteFile()))
						{
							if (newFile.exists())
							{
								// The existing final file is removed first because File.renameTo
								// can fail on some platforms when the target already exists.
								original.delete();
								boolean ok = newFile.renameTo(original);
								
								if (! ok)
								{
									// An earlier recorded failure is kept rather than replaced,
									// but overallSuccess is cleared either way.
									fail(new IOException(name + " failed to rename " + newFile.getAbsolutePath() + " to " + original.getAbsolutePath()));
								}
							}
							else
							{
								// A missing working file is only logged. It is not recorded as a
								// failure.
								logger.debug(name + " output '" + output.getName() + "' " + newFile.getAbsolutePath() + " does not exist.");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cleans up after the job.
	 * If the task was successful, then input files marked
	 * as temporary are deleted.
	 * Otherwise, the current outputs (in {@link #outputs}) marked
	 * as {@link Output#isDeleteOnFailure() delete on failure} are deleted,
	 * unless deleting outputs on failure is turned off globally
	 * or the output has been inherited from.
	 */
	public void cleanUp()
	{
		// Success requires a finished status, so a monitor that never finished takes the failure
		// branch and its outputs may be deleted.
		if (isSuccessful())
		{
			for (Input in : task.getInputs())
			{
				if (in.isTemporary())
				{
					// Still null for an input that was never prepared.
					File[] files = inputs.get(in.getName());
					
					if (files != null)
					{
						for (File f : files)
						{
							f.delete();
							logger.debug("Deleted " + task.getName() + " temporary input '" + in.getName() + "' " + f.getAbsolutePath());
						}
					}
				}
			}
		}
		else
		{
			for (Output out : task.getOutputs())
			{
				// Working files are deleted, not final ones. This happens only when the global
				// setting and the output's own flag both allow it and the output has not been
				// inherited from.
				if (deleteOutputsOnFailure && out.isDeleteOnFailure() && ! out.hasBeenInheritedFrom())
				{
					File[] files = outputs.get(out.getName());
					
					if (files != null)
					{
						for (File f : files)
						{
							f.delete();
							logger.debug("Deleted " + task.getName() + " output '" + out.getName() + "' " + f.getAbsolutePath());
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * To string method for use in debugging.
	 */
	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		
		builder.append("name", name);
		builder.append("task", task);
		builder.append("status", status);
		
		return builder.toString();
	}
	

	/**
	 * Internal comparator used by NAME_COMPARATOR.
	 */
	private static class NameComparator implements Comparator<TaskMonitor>
	{
		/**
		 * Null names sort after all non-null names. Non-null names use the default locale's
		 * collation.
		 */
		private Comparator<Object> nameComparator = new NullComparator<>(Collator.getInstance(), true);  // Lower case picked up with Collator.
		
		@Override
		public int compare(TaskMonitor tm1, TaskMonitor tm2)
		{
			return nameComparator.compare(tm1.getName(), tm2.getName());
		}
	}
	
	/**
	 * Internal comparator used by JOB_NAME_COMPARATOR.
	 */
	private static class JobNameComparator implements Comparator<TaskMonitor>
	{
		private Comparator<Object> nameComparator = new NullComparator<>(Collator.getInstance(), true);  // Lower case picked up with Collator.
		
		@Override
		public int compare(TaskMonitor tm1, TaskMonitor tm2)
		{
			return nameComparator.compare(tm1.getJobName(), tm2.getJobName());
		}
	}
}

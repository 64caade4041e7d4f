package org.cyrelin.workflow.execution;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.comparators.NullComparator;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.text.StringEscapeUtils;
import org.cyrelin.common.comparators.numericname.NumericalFileComparator;
import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.MissingVariableException;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.TimeRequirements;
import org.cyrelin.workflow.tracking.JobSummary;
import org.cyrelin.workflow.util.CleanUpUtils;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.metadata.ResourceSpecification;
import org.cyrelin.workflow.xml2.pipeline.AcquiredVariableDefinition;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.ExtraVariable;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.ImplicitOutput;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Represents a task to be run and monitored as part of a workflow/pipeline. Implementations
 * might use an underlying batching system to monitor progress and determine success/failure.
 *
 * <h4>Life cycle</h4>
 *
 * New monitors start in the {@link ExecutionStatus#NEW} status. After
 * construction the method {@link #afterCreation(PipelineConfig, Task)} should be
 * called. This method performs creation and initialisation, after which the
 * monitor should be in the status {@link ExecutionStatus#READY READY}.
 *
 */
public abstract class TaskMonitor
    implements Runnable, Dependable
{
    public static final Comparator<TaskMonitor> NAME_COMPARATOR = new NameComparator();
    public static final Comparator<TaskMonitor> JOB_NAME_COMPARATOR = new JobNameComparator();

    /**
     * The suffix for working files used for input and output.
     */
    static final String TEMPORARY_SUFFIX = ".pipetemp";

    /**
     * The possible results from testing for success.
     */
    public enum TestForSuccessResult
    {
        /**
         * Only SUCCESS makes isSuccessful() return true.
         */
        SUCCESS, FAILURE, UNKNOWN
    }

    protected Logger logger = LoggerFactory.getLogger(TaskMonitor.class);

    /**
     * Must be injected before afterCreation(), because configure() creates the controller through
     * it.
     */
    @Autowired
    protected TaskControllerFactory controllerFactory;

    /** The task descriptor, cannot be null. */
    protected Task task;

    /** Human-readable job name, may be null. */
    private String jobName;

    /** Unique identifier for the job, may be null. */
    protected String jobId;

    /** Pipeline configuration object, holds variables and the like. */
    protected PipelineConfig pipelineConfig;

    /**
     * Whether to attempt to clean up outputs when they have finished (default
     * true).
     */
    protected boolean performCleanUps = true;

    /**
     * Whether to delete outputs when the job fails (true by default).
     */
    protected boolean deleteOutputsOnFailure = true;

    /**
     * Whether to delete temporary inputs or not.
     */
    protected boolean deleteTemporaryInputs = true;

    /**
     * Monitor status, only moves forward from NEW to FINALISED.
     */
    private ExecutionStatus status = ExecutionStatus.NEW;

    /** Exceptional condition that may have occurred during execution. */
    private Throwable failure;

    /** Overall success for the completion of all requirements. */
    protected boolean overallSuccess = true;

    /**
     * Keyed by argument name and rebuilt by every prepareInputsAndOutputs() call.
     */
    protected Map<String,Object> arguments;

    /** Inputs including any temporary inputs. */
    protected Map<String, File[]> inputs;

    /** Final outputs. */
    private Map<String, File[]> outputsFinal;

    /** Generated outputs, same as the final except for the temporary outputs. */
    protected Map<String, File[]> outputs;

    /** Whether the predecessors for this task have all been found. Some tasks
     * are explicit, others are implied by another task having this one as a precedent. */
    protected boolean precedentsSet;

    /** Task that have to execute before this one. */
    protected List<TaskMonitor> precedents;

    /** Whether another task depends on this one. */
    protected boolean dependedUpon;
    /**
     * Starts from the task's run-always flag; setPrecedents may turn it on because of a precedent.
     */
    protected boolean mustRun;
    protected boolean anyWorkDone;

    /** The thread holding control of the cleaning-up routines for this job. */
    private volatile Thread cleaningUp;

    /** Delegate object, set in afterCreation(). */
    protected TaskMonitorDelegate delegate;

    /** Associated task controller, possibly null. */
    protected TaskController controller;

    /**
     * Default constructor.
     * Other methods called immediately after this.
     */
    protected TaskMonitor()
    {
        // The maps start empty; configure() registers the declared names.
        arguments = new HashMap<String, Object>();
        inputs = new HashMap<String, File[]>();
        outputsFinal = new HashMap<String, File[]>();
        outputs = new HashMap<String, File[]>();

        precedents = new ArrayList<TaskMonitor>();
    }

    /**
     * Sets up any extra options such as the "never" settings on cleaning up
     * of output files.
     * @param options The command-line options.
     */
    public void setCommandLineOptions(CommandLineOptions options)
    {
        // The single never-delete option turns off clean-ups, deletion on failure and deletion of
        // temporary inputs together.
        deleteOutputsOnFailure = performCleanUps = !options.hasOption("never-delete");
        deleteTemporaryInputs = !options.hasOption("never-delete");
    }

    /**
     * This should be the first method to be called after the monitor has been created.
     * It cannot be called more than once.
     */
    public final void afterCreation(PipelineConfig config, Task task)
        throws ExecutionException
    {
        if (status != ExecutionStatus.NEW)
        {
            throw new IllegalStateException(
                ClassUtils.getShortClassName(getClass()) +
                " has moved beyond the NEW state. Cannot call afterCreation() again.");
        }

        pipelineConfig = config;
        this.task = task;
        this.mustRun = task.isRunAlways();
        // The delegate must exist before prepare(), which resolves files through it.
        this.delegate = task.createTaskMonitorDelegate(this);

        configure();

        // READY must be set first, because prepare() throws unless the status is READY.
        status = ExecutionStatus.READY;
        prepare();
    }

    /**
     * Performs remaining configuration after construction, and before preparation starts.
     * Sets the task controller, and processor/wall time variables.
     * @throws ExecutionException If anything to do with the controller goes wrong.
     */
    protected void configure()
        throws ExecutionException
    {
        // Must run while the status is still NEW; afterCreation calls it before moving to READY.
        if (status != ExecutionStatus.NEW)
        {
            throw new IllegalStateException(
                ClassUtils.getShortClassName(getClass()) +
                " is not in the NEW state. Cannot call configure().");
        }

        // Set before the extra variables are accumulated, so pipeline and task variables can refer
        // to them. Subclasses supply the values through getNumberOfProcessors() and getWallTime().
        pipelineConfig.setVariable("task.processors", getNumberOfProcessors());
        int wallTimeSecs = getWallTime();
        // Rounds seconds up to whole minutes: 0 gives 0, 60 gives 1 and 61 gives 2.
        pipelineConfig.setVariable("task.walltime.minutes", (wallTimeSecs + 59) / 60);
        pipelineConfig.setVariable("task.walltime", TimeRequirements.toTimeSpecification(wallTimeSecs));

        accumulateExtraVariableDefinitions();

        // Created after the extra variables are in place.
        this.controller = controllerFactory.createControllerForTask(task);

        // Every declared name gets a null entry so that setInput and setOutput, which reject
        // unknown names, accept it. Names never resolved later stay null.
        for (Input input : task.getInputs())
        {
            inputs.put(input.getName(), null);
        }
        for (Output output : task.getOutputs())
        {
            outputsFinal.put(output.getName(), null);
            outputs.put(output.getName(), null);
        }
    }

    /**
     * Performs the remaining preparation tasks before execution starts
     * at the beginning of the workflow. The default setting here is to prepare the input
     * and output files.
     *
     * @throws ExecutionException if anything untowards happens.
     */
    protected void prepare()
        throws ExecutionException
    {
        if (status != ExecutionStatus.READY)
        {
            throw new IllegalStateException(
                ClassUtils.getShortClassName(getClass()) +
                " is not in the READY state. Cannot call prepare().");
        }

        prepareInputsAndOutputs();
    }

    /**
     * Accumulate the variables that might need expanding for string-format
     * argument specifications. These extra variables include those defined
     * in pipelines and in the tasks this task depends on, plus any added by
     * task controllers.
     *
     * @throws ExecutionException if a task controller cannot complete its
     * configuration.
     */
    protected void accumulateExtraVariableDefinitions()
        throws ExecutionException
    {
        // Use a multi-pass approach so we can pick up variables that must be expanded
        // immediately and so need to come last in the expansion list. We also want
        // pipeline definition variables to come before task variables.

        for (int pass = 1; pass <= 2; ++pass)
        {
            // Pipeline definitions are visited in reverse order of the deque.
            Iterator<Pipeline> pipelineIter =
                pipelineConfig.getPipelineDefinitions().descendingIterator();

            while (pipelineIter.hasNext())
            {
                Pipeline p = pipelineIter.next();

                for (ExtraVariable extra : p.getExtraVariables())
                {
                    expandExtraVariable(extra, pass);
                }
            }
        }

        // Task variables are gathered after all pipeline variables. The visited set is cleared so
        // the second pass walks every task again.
        Set<String> visitedTasks = new HashSet<String>();
        accumulateExtraVariableDefinitions(task, visitedTasks, 1);

        visitedTasks.clear();
        accumulateExtraVariableDefinitions(task, visitedTasks, 2);
    }

    // Traverses the task dependencies, visiting preceding tasks first so
    // their variables are added before this task's. Task controllers supply
    // their own configuration here on the second pass.
    private void accumulateExtraVariableDefinitions(
        Task t, Set<String> visitedTasks, int pass)
        throws ExecutionException
    {
        // Traversal is depth-first, so preceding tasks add their variables before this one. A task
        // reached along two paths is handled once per pass, because its name is recorded.
        for (Task dep : t.getDependencies().getPrecedingTasks())
        {
            if (!visitedTasks.contains(dep.getName()))
            {
                accumulateExtraVariableDefinitions(dep, visitedTasks, pass);
            }
        }

        for (ExtraVariable extra : t.getExtraVariables())
        {
            expandExtraVariable(extra, pass);
        }

        addControllerVariables(t, pass);

        // The name is recorded only after the task's own variables are set.
        visitedTasks.add(t.getName());
    }

    // Pass 1 sets deferred variables, pass 2 expands and sets immediate ones.
    private void expandExtraVariable(ExtraVariable extra, int pass)
    {
        switch (pass)
        {
            case 1:
                // Pass 1 stores deferred values unexpanded. Pass 2 expands immediate values
                // against everything set so far, including all deferred variables from pass 1.
                // That is why immediate variables are set last.
                if (!extra.expandImmediately())
                {
                    pipelineConfig.setVariable(extra.getName(), extra.getValue());
                }
                break;
            case 2:
                if (extra.expandImmediately())
                {
                    // Expand with the variables known so far, then apply the variable's own formatting.
                    String formatted = pipelineConfig.formatString(extra.getValue());
                    pipelineConfig.setVariable(extra.getName(), extra.formatString(formatted));
                }
                break;
            default:
                throw new AssertionError("Should only have pass 1 or 2 through this code.");
        }
    }

    private void addControllerVariables(Task t, int pass)
        throws ExecutionException
    {
        if (pass == 2)
        {
            // A controller is created for every visited task, separately from this.controller, and
            // each one completes its configuration against this monitor.
            TaskController tc = controllerFactory.createControllerForTask(t);
            if (tc != null)
            {
                tc.completeConfiguration(this);
            }
        }
    }

    public List<TaskMonitor> getPrecedents()
    {
        return Collections.unmodifiableList(precedents);
    }

    public void setPrecedents(List<TaskMonitor> precedents)
    {
        // Copies into the monitor's own list; getPrecedents() returns a read-only view of it.
        this.precedents.clear();
        this.precedents.addAll(precedents);
        this.precedentsSet = true;
        // Recomputed from scratch: a task that is not run-always must run if any precedent must.
        // Every precedent is marked as depended upon.
        this.mustRun = task.isRunAlways();
        for (TaskMonitor tm : this.precedents)
        {
            this.mustRun = this.mustRun || tm.mustRun();
            tm.setDependedUpon();
        }
    }

    public boolean isDependedUpon()
    {
        return dependedUpon;
    }

    public void setDependedUpon()
    {
        dependedUpon = true;
    }

    public boolean isPrecedentsSet()
    {
        return precedentsSet;
    }

    public TaskController getTaskController()
    {
        return controller;
    }

    // May have been updated when the precedents were set.
    public boolean mustRun()
    {
        return mustRun;
    }

    // Memory-related methods to be overridden by sub-classes.

    public long getCurrentMemory()
    {
        return 0;
    }

    public boolean canIncreaseMemory()
    {
        return false;
    }

    public long increaseMemory()
    {
        return 0;
    }

    // Processor-related info.

    public int getNumberOfProcessors()
    {
        return 1;
    }

    public int getWallTime()
    {
        return 0;
    }


    /**
     * Get the current status of the task monitor.
     * @return The ExecutionStatus value for the particular state of execution this monitor is in.
     */
    @Override
    public final ExecutionStatus getStatus()
    {
        return status;
    }

    /**
     * Hooks run before the new status is stored, because onCompletion asserts the status is still
     * earlier than COMPLETE. Storing the status and notifyAll sit in finally, so a hook that
     * throws still advances the status and wakes waiters. Setting the current status again does
     * nothing, and moving to an earlier status throws.
     */
    public final synchronized void setStatus(ExecutionStatus newStatus)
    {
        if (newStatus != status)
        {
            if (newStatus.order < status.order)
            {
                throw new IllegalStateException(
                    "Task monitor " + getName() +
                    " currently has a status " + status +
                    " and cannot move back to the earlier status " + newStatus);
            }

            try
            {
                switch (newStatus)
                {
                    // Hooks fire only for the exact target status, so a jump straight to FINALISED
                    // skips onCompletion.
                    case COMPLETE:
                        onCompletion();
                        break;
                    case FINALISED:
                        if (controller != null)
                        {
                            controller.afterExecution(this);
                        }
                        break;
                }
            }
            finally
            {
                status = newStatus;
                // Wakes threads blocked in waitFor(); both methods hold the monitor lock.
                notifyAll();
            }
        }
    }


    /**
     * Move this monitor back to the ExecutionStatus.PREPARED
     * state, clearing any completed information held about
     * the outcome of the job.
     */
    protected void reset()
        throws ExecutionException
    {
        // This bypasses setStatus, so the no-going-back check is not applied and no waiters are
        // notified.
        overallSuccess = true;
        failure = null;

        // The status must be PREPARED before the call below, which throws for RUNNING, COMPLETE
        // and FINALISED.
        status = ExecutionStatus.PREPARED;

        // Re-resolve the inputs and outputs so they can be examined again.
        prepareInputsAndOutputs();
    }

    /**
     * Get the name for this TaskMonitor. If a name for the job was
     * set then this is used, otherwise the name comes from the task itself.
     * Use {@link #getJobName()} to get the real job name.
     *
     * @return The name by which the task is being monitored.
     */
    @Override
    public String getName()
    {
        // Empty and null job names both fall back to the task name.
        return StringUtils.isNotEmpty(jobName) ? jobName : task.getName();
    }

    /**
     * Gets the job's name, a human readable identifier. May be null if unset.
     * @return The name of the job, or null.
     */
    public String getJobName()
    {
        return jobName;
    }

    /**
     * Sets the name for this job.
     * @param name The name.
     */
    public void setJobName(String name)
    {
        this.jobName = name;
    }

    /**
     * Get the job id set for this monitor, if any. The job id is the identifier
     * given by the underlying batch system, and should be unique.
     * @return The job id.
     */
    public String getJobId()
    {
        return jobId;
    }

    /**
     * Set the job id for this monitor. The actual technical details of this ID are left to the individual
     * implementation, but it should be presented back to users as an identifier for their job.
     * The job id is the identifier given by the underlying batch system, and should be unique.
     * @param jobId The job id.
     */
    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    /**
     * Determine whether the execution of this task monitor was successful
     * or not once completed. This is usually determined from the underlying
     * batch system but subclasses may also check the output files.
     *
     * @return true if the task execution was successful,
     * false if execution was unsuccessful.
     */
    @Override
    public boolean isSuccessful()
    {
        // Success is reported only once the status is finished, or to the thread currently inside
        // cleanUp(). That lets clean-up ask before the status is finished. UNKNOWN counts as not
        // successful.
        return (status.isFinished() || amICleaningUp()) &&
                testForSuccess() == TestForSuccessResult.SUCCESS;
    }

    /**
     * Perform the exact testing of success, used by {@link #isSuccessful()}.
     * @return The result of whether the job succeeded or not. Unknown may be returned
     * if the job status hasn't been finalised.
     */
    protected abstract TestForSuccessResult testForSuccess();

    /**
     * Register that the monitor has failed.
     */
    public void fail()
    {
        fail(null, false);
    }

    /**
     * Register that the job has failed and provide that exception that resulted from the
     * underlying job failure.
     * @param t The exception or error that occurred to make the job fail.
     */
    public void fail(Throwable t)
    {
        fail(t, false);
    }

    /**
     * Register that the job has failed and provide that exception that resulted from the
     * underlying job failure, also optionally setting whether the new exception should
     * replace any current cause that is set.
     * @param t The exception or error that occurred to make the job fail.
     * @param replaceCurrentError Whether the new exception should replace the current error that is set.
     */
    public void fail(Throwable t, boolean replaceCurrentError)
    {
        // Any failure, even one with no throwable, clears overall success. The first throwable is
        // kept unless replaceCurrentError is set.
        overallSuccess = false;
        if (t != null)
        {
            if (failure != null && !replaceCurrentError)
            {
                logger.warn("A failure has already been set on the monitor " + getName());
            }
            else
            {
                failure = t;
            }
        }
    }

    public boolean failedBecauseOfMemory()
    {
        return false;
    }

    @Override
    public synchronized void waitFor()
        throws InterruptedException
    {
        // Loops because wait() can return without the status changing; only FINALISED releases the
        // caller.
        while (status != ExecutionStatus.FINALISED)
        {
            wait();
        }
    }

    @Override
    public Task getTask()
    {
        return task;
    }



    public PipelineConfig getConfiguration()
    {
        return pipelineConfig;
    }

    public boolean isLogged()
    {
        ResourceSpecification spec =
            pipelineConfig.getMetaData().getSpecificationForTask(task.getName());

        if (spec != null && spec.isLogged() != null)
        {
            return spec.isLogged();
        }
        else
        {
            return task.isLogged();
        }
    }

    /**
     * Determine whether the outputs are correct or not. While running the
     * working outputs are checked, otherwise the final outputs.
     *
     * @return true If all the outputs are as expected.
     */
    public boolean outputsCorrect(IORequired minimumRequired)
    {
        // Only RUNNING uses the working outputs; every other status, including NEW and READY,
        // checks the final outputs.
        switch (status)
        {
            case RUNNING:
                return delegate.outputsCorrect(inputs, outputs, minimumRequired);
            case FINALISED:
            default:
                return finalOutputsCorrect(minimumRequired);
        }
    }

    protected final boolean finalOutputsCorrect(IORequired minimumRequired)
    {
        return delegate.outputsCorrect(inputs, outputsFinal, minimumRequired);
    }

    /**
     * Gets the list of incorrect outputs. This has been separated from {@link #outputsCorrect(IORequired)}
     * to save having to allocate and create a list unless necessary.
     * @param minimumRequired What level of involvement is required from the task.
     * @param exception The exception instance to add the incorrect outputs to.
     */
    public void getIncorrectOutputs(IORequired minimumRequired, IncorrectOutputsException exception)
    {
        // Use final outputs.
        delegate.getIncorrectOutputs(inputs, outputsFinal, minimumRequired, exception);
    }

    public boolean inputsCorrect(IORequired minimumRequired)
    {
        return delegate.inputsCorrect(inputs, minimumRequired);
    }

    public void getIncorrectInputs(IORequired minimumRequired, IncorrectInputsException exception)
    {
        delegate.getIncorrectInputs(inputs, minimumRequired, exception);
    }

    @Override
    public Throwable getFailure()
    {
        return failure;
    }

    public boolean hasFailure()
    {
        return failure != null;
    }

    /**
     * Clears any failure information held.
     */
    protected void clearFailure()
    {
        failure = null;
    }

    @Override
    public boolean hasDoneAnyWork()
    {
        return anyWorkDone;
    }

    public void setAnyWorkDone(boolean anyWorkDone)
    {
        this.anyWorkDone = anyWorkDone;
    }

    // Property utilities etc.

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name, Class<T> clazz)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        PropertyDescriptor descriptor =
            PropertyUtils.getPropertyDescriptor(this, name);
        if (descriptor == null)
        {
            throw new NoSuchMethodException("Unknown property \"" + name + "\" on " + getClass().getName());
        }
        Class<?> descriptorClass = descriptor.getPropertyType();
        // The requested class must be the property type or a supertype of it, otherwise a
        // ClassCastException is thrown.
        if (!clazz.isAssignableFrom(descriptorClass))
        {
            throw new ClassCastException(
                "Error getting property \"" + name + "\" on " +
                getClass().getName() + ": cannot assign a " +
                descriptorClass.getName() + " as a " + clazz.getName());
        }
        return (T) PropertyUtils.getProperty(this, name);
    }

    public Object getArgument(String name)
    {
        return arguments.get(name);
    }

    /**
     * Returns null for an unknown name or one that has not been resolved.
     */
    public File[] getInput(String name)
    {
        return inputs.get(name);
    }

    public void setInput(String name, File[] files)
    {
        // Only names registered in configure() are accepted. A null array is stored as an empty
        // array, so later loops see no null for this name.
        if (!inputs.containsKey(name))
        {
            throw new IllegalArgumentException(
                "Cannot create new inputs with setInput");
        }
        inputs.put(name, files == null ? FileUtils.EMPTY_FILE_ARRAY : files);
    }

    public File[] getOutput(String name)
    {
        return outputsFinal.get(name);
    }

    public void setOutput(String name, File[] files)
    {
        if (!outputsFinal.containsKey(name))
        {
            throw new IllegalArgumentException(
                "Cannot create new outputs with setOutput");
        }
        outputsFinal.put(name, files == null ? FileUtils.EMPTY_FILE_ARRAY : files);
    }


    public static void extractArgumentValues(
        PipelineConfig pipelineConfig, Task task,
        Map<String, Object> arguments, Logger logger)
        throws ArgumentConversionException, ExpressionExpansionException
    {
        extractArgumentValues(pipelineConfig, task, arguments, logger, MissingVariableBehaviour.FAIL);
    }

    public static void extractArgumentValues(
        PipelineConfig pipelineConfig, Task task,
        Map<String, Object> arguments, Logger logger,
        MissingVariableBehaviour missingVariableBehaviour)
        throws ArgumentConversionException, ExpressionExpansionException
    {
        // A null behaviour falls back to FAIL, the same as the four-argument overload.
        if (missingVariableBehaviour == null)
        {
            missingVariableBehaviour = MissingVariableBehaviour.FAIL;
        }

        // To keep arguments with the same name grouped.
        Map<String, List<Argument>> argumentsByName = new HashMap<String, List<Argument>>();
        for (Argument arg : task.getArguments())
        {
            List<Argument> argList = argumentsByName.get(arg.getName());
            if (argList == null)
            {
                argList = new ArrayList<Argument>();
                argumentsByName.put(arg.getName(), argList);
            }
            argList.add(arg);
        }

        for (Map.Entry<String, List<Argument>> entry : argumentsByName.entrySet())
        {
            String argName = entry.getKey();
            List<Argument> argList = entry.getValue();
            assert !argList.isEmpty() : "No arguments in list for argument " + argName;

            // All same-named arguments share the first one's descriptor for their type and value
            // rules.
            Argument exemplar = argList.get(0);
            ArgumentDescriptor desc = exemplar.getDescriptor();

            // Flatten out multi-valued arguments.
            Object argValueArray = null;

            for (Argument arg : argList)
            {
                // Each acquired value of the argument is added to the flattened array.
                for (AcquiredVariableDefinition varDef : arg.getAcquiredDefinitions())
                {
                    String formatted = varDef.getValue();
                    // Stays false when expansion hit an undefined variable, which turns a later
                    // conversion error into a warning.
                    boolean validValue = false;

                    try
                    {
                        if (arg.isEscaped())
                        {
                            // Values marked as escaped are unescaped before substitution.
                            formatted = StringEscapeUtils.unescapeJava(formatted);
                        }

                        // If the descriptor hasNoValue then the value is not used, so the
                        // behaviour on missing variables should be to ignore them and continue
                        // (otherwise flags cannot be turned off without always having a
                        // variable defined).
                        if (!desc.isLiteral() && formatted != null)
                        {
                            MissingVariableBehaviour behaviour =
                                desc.hasNoValue() ?
                                    MissingVariableBehaviour.NOTHING :
                                    MissingVariableBehaviour.FAIL;
                            formatted = pipelineConfig.formatString(formatted, behaviour);
                        }
                        validValue = true;
                    }
                    catch (MissingVariableException e)
                    {
                        // Reached only when expansion inside the try threw. For NOTHING and
                        // WARNING the value is formatted again with the caller's behaviour, and
                        // validValue stays false.
                        switch (missingVariableBehaviour)
                        {
                            case FAIL:
                                throw new ExpressionExpansionException(task, arg,
                                    "Argument \"" + argName + "\" cannot be expanded " +
                                    "to a final value due to an undefined variable \"" +
                                    e.getVariableName() + "\".", e);
                            case NOTHING:
                                formatted = pipelineConfig.formatString(formatted, missingVariableBehaviour);
                                break;
                            case WARNING:
                                formatted = pipelineConfig.formatString(formatted, missingVariableBehaviour);
                                break;
                        }
                    }

                    try
                    {
                        // The list delimiter is itself expanded with pipeline variables before it
                        // is used.
                        String delimiter = pipelineConfig.formatString(varDef.getListDelimiter());
                        Object converted = desc.getType().convert(formatted, delimiter);
                        argValueArray = extendArray(argValueArray, converted);

                        assert argValueArray == null || argValueArray.getClass().isArray() :
                            "Value returned from extendArray is not an array";
                    }
                    catch (ConversionException e)
                    {
                        // A conversion error on a fully expanded value is fatal. On a value with
                        // an undefined variable it is only logged, and the value is left out of
                        // the array.
                        if (validValue)
                        {
                            throw new ArgumentConversionException(task, arg,
                                "Argument \"" + argName + "\" cannot be converted into a " +
                                desc.getType().value() + ": " + formatted);
                        }
                        else
                        {
                            logger.warn("Could not get a valid value for argument {}, so converting it to a {} is clearly not possible.", argName, desc.getType().value());
                        }
                    }
                }
            }

            // Generate the final value.
            int numberOfValues = 0;
            if (argValueArray != null)
            {
                numberOfValues = Array.getLength(argValueArray);
            }

            // No-value arguments become a Boolean flag; no values at all gives false.
            if (desc.hasNoValue())
            {
                // There will be possibly only one value for this, from
                // a non-list argument.
                boolean present = numberOfValues > 0;

                // If there is more than one, go with the first.
                if (present)
                {
                    if (numberOfValues > 1)
                    {
                        logger.warn("Values found for no-value argument \"" + argName +
                            "\" is an array of length " + numberOfValues +
                            ". The value will be taken from the first element.");
                    }
                    try
                    {
                        present = (Boolean) ArgumentType.BOOLEAN.convert(argValueArray);
                    }
                    catch (ConversionException e)
                    {
                        // An empty value is treated as not present.
                        if (!"".equals(Array.get(argValueArray, 0)))
                        {
                            throw e;
                        }
                        else
                        {
                            present = false;
                        }
                    }
                }
                arguments.put(exemplar.getName(), present);
            }
            else
            {
                Object finalValue = argValueArray;

                // Non-list types keep the first value, or null when there are none. List types
                // keep the whole array, or null.
                if (!desc.getType().isList())
                {
                    // Should have just one element, but treat values for all
                    // single-values uniformly.
                    finalValue = numberOfValues == 0 ? null : Array.get(argValueArray, 0);
                    if (numberOfValues > 1)
                    {
                        logger.warn(
                            "Have " + numberOfValues + " values for single " +
                            "value argument \"" + argName + "\". The value will " +
                            "be taken from the first element.");
                    }
                }
                arguments.put(argName, finalValue);
            }
        }
    }

    private static String debugToString(Object thing)
    {
        if (thing == null)
        {
            return "null";
        }
        else if (!thing.getClass().isArray())
        {
            return thing.toString();
        }
        else
        {
            // Array.
            StringBuilder b = new StringBuilder();
            int length = Array.getLength(thing);
            b.append('[');
            for (int i = 0; i < length; ++i)
            {
                if (i > 0)
                {
                    b.append(',');
                }
                b.append(Array.get(thing, i));
            }
            b.append(']');
            return b.toString();
        }
    }

    /**
     * Joins two values into one array. Scalars are wrapped as one-element arrays of their runtime
     * class, so "a" followed by {"b","c"} gives {"a","b","c"}. A null on one side returns the
     * other side; both null gives null.
     */
    private static Object extendArray(Object previousArray, Object currentArray)
    {
        // Single values are wrapped into one-element arrays so both
        // sides can be joined as arrays.
        if (previousArray != null && !previousArray.getClass().isArray())
        {
            Object value = previousArray;
            // Wrapping a boxed value gives an array of the box type, for example Integer[] rather
            // than int[].
            previousArray = Array.newInstance(value.getClass(), 1);
            Array.set(previousArray, 0, value);
        }
        if (currentArray != null && !currentArray.getClass().isArray())
        {
            Object value = currentArray;
            currentArray = Array.newInstance(value.getClass(), 1);
            Array.set(currentArray, 0, value);
        }

        // Neither, one or both arrays may be null.
        if (previousArray == null)
        {
            return currentArray;
        }
        else if (currentArray == null)
        {
            return previousArray;
        }

        int previousArrayLength = Array.getLength(previousArray);
        int currentArrayLength = Array.getLength(currentArray);
        // The runtime array classes must match exactly, so a String[] cannot join an Integer[] or
        // an Object[].
        if (!previousArray.getClass().equals(currentArray.getClass()))
        {
            throw new IllegalArgumentException(
                "Previous and current arrays are of different types. Previous is " +
                "array of " + previousArray.getClass().getComponentType().getName() +
                ", current is array of " + currentArray.getClass().getComponentType().getName());
        }

        int newArrayLength = previousArrayLength + currentArrayLength;
        Object extended = Array.newInstance(previousArray.getClass().getComponentType(), newArrayLength);

        System.arraycopy(previousArray, 0, extended, 0, previousArrayLength);
        System.arraycopy(currentArray, 0, extended, previousArrayLength, currentArrayLength);
        return extended;
    }


    /**
     * Resolves the arguments, input files and output files for the job.
     * This cannot be done once the job is running or beyond.
     *
     * @throws ExecutionException if the configuration prevents inputs and/or outputs being set.
     */
    public void prepareInputsAndOutputs()
        throws ExecutionException
    {
        // Allowed in NEW, READY and PREPARED; reset() relies on this after moving back to
        // PREPARED.
        switch (status)
        {
            case COMPLETE:
            case FINALISED:
            case RUNNING:
                throw new IllegalStateException(
                    "Cannot prepare inputs and outputs when the task monitor " +
                    getName() + " is beyond PREPARED (is " + status + ").");
        }

        // Hook for task controller.
        if (controller != null)
        {
            // The controller hook runs before arguments are extracted, so anything it sets is
            // visible to expansion.
            controller.completeConfiguration(this);
        }

        // Cleared so that a repeated call, as from reset(), rebuilds the arguments from scratch.
        arguments.clear();
        // Put task arguments in argument Map.
        extractArgumentValues(pipelineConfig, task, arguments, logger);

        Map<String, List<Input>> inputsByName = new HashMap<String, List<Input>>();

        // Remove inputs that aren't being checked, and group any with the same name.
        for (Input input : task.getInputs())
        {
            // Inputs and outputs that are not checked keep whatever value they already had, which
            // is null after configure().
            if (task.shouldCheckInput(input.getName()))
            {
                List<Input> jointInputs = inputsByName.get(input.getName());
                if (jointInputs == null)
                {
                    jointInputs = new ArrayList<Input>();
                    inputsByName.put(input.getName(), jointInputs);
                }
                jointInputs.add(input);
            }
        }

        for (Map.Entry<String, List<Input>> entry : inputsByName.entrySet())
        {
            // Grab an example to use for checking overall properties, like
            // being ordered, having different numbers, etc.
            Input exemplar = entry.getValue().get(0);

            // Use a set to eliminate duplicates.
            Set<File> allFiles = new HashSet<File>(64);

            for (Input input : entry.getValue())
            {
                try
                {
                    File[] files = delegate.determineInputFiles(input);
                    allFiles.addAll(Arrays.asList(files));
                }
                catch (MissingVariableException e)
                {
                    throw new ExpressionExpansionException(task, input,
                        "Input \"" + input.getName() + "\" cannot be expanded " +
                        "to a real path due to an undefined variable \"" +
                        e.getVariableName() + "\".", e);
                }
            }

            // We have all the acceptable input files. Turn into a file array for checkForIncorrectMultiple.
            File[] results = new File[allFiles.size()];
            allFiles.toArray(results);

            // Inputs that allow any file may be reduced to a single file here.
            File[] checkedResults = delegate.checkForIncorrectMultiple(entry.getValue(), results);
            // checkedResults[0] is read here, so a shortened result must hold at least one file.
            // Both the assertion and the warning run only when warn logging is enabled.
            if (checkedResults.length != results.length && logger.isWarnEnabled())
            {
                assert exemplar.isAnyFileOk() : "Have differing number of files but input isn't marked as any file ok.";
                logger.warn("Task " + task.getName() + " input '" + exemplar.getName() +
                    "' allows any single file from a set of " + results.length + " found. Using " +
                    checkedResults[0].getAbsolutePath());
            }

            // Ordered inputs are sorted by name, numeric parts compared numerically.
            if (checkedResults.length > 1 && exemplar.isOrdered())
            {
                Arrays.sort(checkedResults, NumericalFileComparator.INSTANCE);
            }

            inputs.put(exemplar.getName(), checkedResults);
        }

        for (Output output : task.getOutputs())
        {
            if (task.shouldCheckOutput(output.getName()))
            {
                try
                {
                    // Index 0 holds the final files and index 1 the working files. Both sets are
                    // checked for incorrect multiples and then stored as determined.
                    File[][] outputSet = delegate.determineOutputFiles(output);

                    delegate.checkForIncorrectMultiple(output, outputSet[0]);
                    delegate.checkForIncorrectMultiple(output, outputSet[1]);

                    // Final files are first, working files second.
                    outputsFinal.put(output.getName(), outputSet[0]);
                    outputs.put(output.getName(), outputSet[1]);
                }
                catch (MissingVariableException e)
                {
                    throw new ExpressionExpansionException(task, output,
                        "Output \"" + output.getName() + "\" cannot be expanded " +
                        "to a real path due to an undefined variable \"" +
                        e.getVariableName() + "\".", e);
                }
            }
        }
    }

    /**
     * Called by setStatus before the status becomes COMPLETE, so testForSuccess runs here while
     * the status is still earlier than COMPLETE. Outputs are re-resolved for every output, whether
     * it is checked or not.
     */
    protected void onCompletion()
    {
        assert status.order < ExecutionStatus.COMPLETE.order :
            "Completion being performed after the monitor " + getName() + " has moved to " + status;

        // Resolve the final and working outputs.
        for (Output output : task.getOutputs())
        {
            File[][] outputSet = delegate.determineOutputFiles(output);
            outputsFinal.put(output.getName(), outputSet[0]);
            outputs.put(output.getName(), outputSet[1]);
        }

        if (testForSuccess() == TestForSuccessResult.SUCCESS)
        {
            for (Output output : task.getOutputs())
            {
                OutputDescriptor od = output.getDescriptor();

                // Only single, exactly named outputs have working files that
                // can be paired with their final files.
                boolean knowFilesAlready =
                        (od.getPlurality() == Fileset.SINGLE &&
                         output.getPatternType() == FilenamePattern.EXACT);

                // Working files are moved onto their final names only for outputs that are single,
                // exactly named and use safe naming. The final and working arrays pair up by
                // index.
                if (knowFilesAlready && od.isSafeNaming())
                {
                    File[] real = outputsFinal.get(output.getName());
                    File[] working = outputs.get(output.getName());
                    assert real.length == working.length;
                    for (int i = 0; i < real.length; ++i)
                    {
                        File original = real[i];
                        File newFile = working[i];
                        assert original.isAbsolute() : original + " (original) is not absolute";
                        assert newFile.isAbsolute() : newFile + " (newFile) is not absolute";
                        if (!newFile.equals(original))
                        {
                            // Check the working file exists.
                            if (newFile.exists())
                            {
                                // The existing final file is removed first, since File.renameTo
                                // may fail when the target exists. A failed rename marks the job
                                // failed, but the loop carries on with the remaining files.
                                original.delete();
                                boolean ok = newFile.renameTo(original);
                                if (!ok)
                                {
                                    this.fail(new IOException(task.getName() + " failed to rename " +
                                         newFile.getAbsolutePath() + " to " + original.getAbsolutePath()));
                                }
                            }
                            else
                            {
                                // A missing working file is only logged, and the final file is
                                // left as it is.
                                logger.debug(task.getName() + " output '" + output.getName() + "' "
                                    + newFile.getAbsolutePath() + " does not exist.");
                            }
                        }

                        // Derived files are matched by position in the implicit-output list, and
                        // both lists come from the same descriptor order. They are processed even
                        // when the main file was not renamed.
                        List<File> dOriginals = deriveFilesForSource(output, original);
                        List<File> dNewFiles = deriveFilesForSource(output, newFile);

                        assert dOriginals.size() == dNewFiles.size() : "Derived files list differ in length.";
                        for (int index = 0; index < dOriginals.size(); ++index)
                        {
                            File dOriginal = dOriginals.get(index);
                            File dNewFile = dNewFiles.get(index);

                            if (!dNewFile.equals(dOriginal))
                            {
                                if (dNewFile.exists())
                                {
                                    dOriginal.delete();
                                    boolean ok = dNewFile.renameTo(dOriginal);
                                    if (!ok)
                                    {
                                        this.fail(new IOException(task.getName() + " failed to rename " +
                                             dNewFile.getAbsolutePath() + " to " + dOriginal.getAbsolutePath()));
                                    }
                                }
                                else
                                {
                                    logger.debug(task.getName() + " implicit output '" + output.getName() + "' "
                                        + dNewFile.getAbsolutePath() + " does not exist.");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a list of files that correspond to the given source file. This would usually be an output
     * from task, but they don't <i>have</i> to be.
     *
     * @param output The output to derive extra files for.
     * @param source The source file that the extra files are to be derived from. This provides the critical part of the derived name,
     * otherwise they would be absolutely identical.
     * @return A list of correctly named files, possibly an empty list but never null.
     */
    protected List<File> deriveFilesForSource(Output output, File source)
    {
        // Gives one derived file per implicit output declared for this output, in declaration
        // order, or an empty list when there are none.
        List<ImplicitOutput> implicitOutputs =
            task.getDescriptor().getImplicitOutputsFor(output.getName());

        return
            implicitOutputs.stream()
                .map(io -> io.doReplacement(source))
                .collect(Collectors.toList());
    }

    /**
     * Synchronized, so only one clean-up or retry clean-up runs at a time. The thread is recorded
     * so isSuccessful() answers for it, and it is cleared in finally even if clean-up throws.
     */
    public final synchronized void cleanUp()
    {
        try
        {
            cleaningUp = Thread.currentThread();
            doCleanUp();
        }
        finally
        {
            cleaningUp = null;
        }
    }

    protected final boolean amICleaningUp()
    {
        // Compares thread identity, so other threads never see this as true.
        return cleaningUp == Thread.currentThread();
    }

    protected void doCleanUp()
    {
        // On success, temporary inputs and empty final outputs are deleted; on failure, working
        // outputs are deleted. The never-delete option turns off both deletion branches here.
        if (this.isSuccessful())
        {
            if (deleteTemporaryInputs)
            {
                // Inputs sharing a name share one file array, so each name's files are deleted
                // once.
                Set<String> handledInputs = new HashSet<String>();
                for (Input in : task.getInputs())
                {
                    if (in.isTemporary() && !handledInputs.contains(in.getName()))
                    {
                        File[] files = inputs.get(in.getName());
                        if (files != null) for (File f : files)
                        {
                            if (f.delete())
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Deleted " + task.getName() + " temporary input '" + in.getName() +
                                        "' " + f.getAbsolutePath());
                                }
                            }
                        }

                        handledInputs.add(in.getName());
                    }
                }
            }

            // Make sure we lose any output files that are empty.
            Set<String> handledOutputs = new HashSet<String>();
            for (Output out : task.getOutputs())
            {
                if (!handledOutputs.contains(out.getName()))
                {
                    // Each output name is handled once, and inherited outputs are never deleted
                    // here.
                    if (out.isDeleteIfEmpty() && !out.hasBeenInheritedFrom())
                    {
                        File[] files = outputsFinal.get(out.getName());
                        if (files != null) for (int index = 0; index < files.length; ++index)
                        {
                            File f = files[index];
                            // Only existing zero-length regular files are removed. Their derived
                            // files are deleted whether or not that delete succeeded.
                            if (f.exists() && f.isFile() && f.length() == 0)
                            {
                                if (f.delete())
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug("Deleted " + task.getName() + " empty output '" +
                                            out.getName() + "' " + f.getAbsolutePath());
                                    }
                                }

                                for (File df : deriveFilesForSource(out, f))
                                {
                                    if (df.delete())
                                    {
                                        if (logger.isDebugEnabled())
                                        {
                                            logger.debug("Deleted corresponding derived file " + df.getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        }

                        handledOutputs.add(out.getName());
                    }
                }
            }
        }
        else if (deleteOutputsOnFailure)
        {
            // Work outputs should actually be deleted here.
            for (Output out : task.getOutputs())
            {
                if (out.isDeleteOnFailure() && !out.hasBeenInheritedFrom())
                {
                    // Working files, not final ones, are deleted on failure, together with their
                    // derived files.
                    File [] files = outputs.get(out.getName());
                    if (files != null) for (File f : files)
                    {
                        if (f.delete())
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Deleted " + task.getName() + " output '" +
                                    out.getName() + "' " + f.getAbsolutePath());
                            }
                        }

                        for (File df : deriveFilesForSource(out, f))
                        {
                            if (df.delete())
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Deleted corresponding derived file " + df.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Integrates the options for never performing cleanups.
        if (performCleanUps)
        {
            // Success is tested again after the deletions above.
            CleanUpUtils.runCleanUps(task, pipelineConfig, isSuccessful());
        }
    }

    public final synchronized void cleanUpForRetry()
    {
        try
        {
            cleaningUp = Thread.currentThread();
            doCleanUpForRetry();
        }
        finally
        {
            cleaningUp = null;
        }
    }

    /**
     * Unlike doCleanUp, this ignores the success state and the never-delete settings. Working
     * files with their derived files and final files are all deleted, and clean-ups always run.
     */
    protected void doCleanUpForRetry()
    {
        // Delete output files so they aren't left in an unknown state
        // when the job is retried.

        logger.debug("Clean up task {} for retry.", getName());

        for (Output out : task.getOutputs())
        {
            File[] files = outputs.get(out.getName());

            if (files != null)
            {
                for (File f : files)
                {
                    boolean gone = f.delete();
                    if (gone && logger.isDebugEnabled())
                    {
                        logger.debug("Deleted {} output '{}' {}", new Object[] {task.getName(), out.getName(), f.getAbsolutePath()});
                    }

                    for (File df : deriveFilesForSource(out, f))
                    {
                        gone = df.delete();
                        if (gone && logger.isDebugEnabled())
                        {
                            logger.debug("Deleted corresponding derived file " + df.getAbsolutePath());
                        }
                    }
                }
            }

            // Also delete the final outputs.
            files = outputsFinal.get(out.getName());

            if (files != null)
            {
                for (File f : files)
                {
                    boolean gone = f.delete();
                    if (gone && logger.isDebugEnabled())
                    {
                        logger.debug("Deleted {} output '{}' {}", new Object[] {task.getName(), out.getName(), f.getAbsolutePath()});
                    }
                }
            }
        }

        CleanUpUtils.runCleanUps(task, pipelineConfig, isSuccessful());
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

        // Only include the job name if there is one.
        if (jobName != null)
        {
            // An empty job name is still shown here, although getName() falls back to the task
            // name for it.
            builder.append("jobName", jobName);
        }

        builder.append("task", task);
        builder.append("status", status);

        return builder.toString();
    }

    public JobSummary createSummary()
    {
        JobSummary summary = new JobSummary(getName(), this.getTask());
        summary.setJobId(getJobId());
        summary.setSuccess(this.isSuccessful());
        summary.setFailure(getFailure());

        return summary;
    }


    /**
     * Remap the value of an argument for any environment-specific
     * requirements. Most implementations of this class will do nothing in
     * this method and just return the same value.
     *
     * @param arg The argument object, from the PREPARED state.
     * @param value The value that was generated for the argument.
     * @return The mapped value to be used for the job. This might not be
     * the same value as was passed in, but will <b>not</b> be set back into
     * the arguments map.
     */
    public Object remapArgumentValue(Argument arg, Object value)
    {
        return value;
    }

    /**
     * Remap any absolute directory or file references in a command line.
     *
     * @param commandLine The command line to be submitted.
     * @return The actual command line to execute.
     */
    public String remapCommandLine(String commandLine)
    {
        // By default, this implementation doesn't do anything.
        return commandLine;
    }

    /**
     * Remap a file for any environment-specific requirements.
     * <p>
     * For command lines use the {@link #remapCommandLine(String)} method.
     *
     * @param file The file that was generated for the argument.
     * @return The mapped value to be used for the job.
     */
    public File remapFile(File file)
    {
        return file;
    }


    private static class NameComparator implements Comparator<TaskMonitor>
    {
        /**
         * Names compare with the Collator for the default locale, and null names sort after all
         * others.
         */
        private Comparator<Object> nameComparator = new NullComparator(Collator.getInstance(), true);
        @Override
        public int compare(TaskMonitor tm1, TaskMonitor tm2)
        {
            return nameComparator.compare(tm1.getName(), tm2.getName());
        }
    }

    private static class JobNameComparator implements Comparator<TaskMonitor>
    {
        private Comparator<Object> nameComparator = new NullComparator(Collator.getInstance(), true);
        @Override
        public int compare(TaskMonitor tm1, TaskMonitor tm2)
        {
            return nameComparator.compare(tm1.getJobName(), tm2.getJobName());
        }
    }

}

package org.cyrelin.workflow.xml2.pipeline;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.cyrelin.common.exception.ExceptionUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.StandardTaskMonitorDelegate;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskMonitorDelegate;
import org.cyrelin.workflow.tasks.JavaTask;
import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;
import org.cyrelin.workflow.xml2.tasks.Descriptor;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.cyrelin.workflow.xml2.tasks.Program;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Definition of a task in a work flow.
 * <p>
 * A task in a work flow provides the instructions to execute a single
 * part of the pipeline, with its inputs, outputs, arguments, conditions
 * and optional subtasks.
 * </p>
 * @see TaskDescriptor
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "task", propOrder =
         { "dependencies", "jobName", "note", "resources", "extraVariables",
           "conditions", "inputs", "outputs", "relationships",
           "arguments", "subtasks", "cleanUps" })
public class Task implements TaskContainer
{
	// This is a MessageFormat pattern: {0} is the variable name, {1} the kind in the task
	// descriptor, and {2} the kind declared in the pipeline. A literal single quote here would
	// have to be doubled.
	private static final String MISMATCHED_VARIABLE_MESSAGE =
	        "\"{0}\" is defined in the task descriptor as an {1} but is declared in the pipeline configuration as an {2}.";

    // Field access means JAXB writes XML attribute values straight into the fields. setName's
    // null-or-empty check does not run for unmarshalled tasks; the adapter collapses whitespace
    // instead.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String name;

    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String type;

    @XmlAttribute
    protected Boolean runAlways;

    @XmlAttribute
    protected Boolean quick;

    @XmlAttribute
    protected Integer attempts;

    @XmlAttribute
    protected Boolean log;

    @XmlAttribute(name = "container")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String containerId;

    @Deprecated
    @XmlAttribute(name = "optionalWhen")
    protected String optional;

    @XmlAttribute
    protected String controllerClass;

    @XmlAttribute
    protected String controllerBean;

    // Every element field must appear in the class's propOrder, or JAXB rejects the mapping.
    @XmlElement(name = "depends")
    protected Dependencies dependencies;

    @XmlElement
    protected String jobName;

    @XmlElement
    protected String note;

    @XmlElement
    protected Resources resources;

    @XmlElement
    protected ExtraVariables extraVariables;

    @XmlElement
    protected TaskConditions conditions;

    @XmlElementWrapper(name="inputs")
    @XmlElement(name = "input")
    protected List<Input> inputs;

    @XmlElementWrapper(name="outputs")
    @XmlElement(name="output")
    protected List<Output> outputs;

    @XmlElement(name = "relations")
    protected IORelationships relationships;

    @XmlElementWrapper(name="arguments")
    @XmlElement(name="arg")
    protected List<Argument> arguments;

    @XmlElement
    protected Subtasks subtasks;

    @XmlElementWrapper(name="cleanup")
    @XmlElement(name="remove")
    protected List<CleanUp> cleanUps;

    @XmlTransient
    protected TaskDescriptor descriptor;

    @XmlTransient
    protected Task parentTask;

    @XmlTransient
    protected Container container;

	/**
	 * Default constructor.
	 * <p>Creates an empty task for subsequent population.</p>
	 */
	public Task()
	{
	    // Nothing to do.
	}

	/**
	 * Constructor to create a task and set up any dependencies.
	 * <p>This creates a new {@link Dependencies} instance
	 * to hold the task dependencies and populates it from the
	 * given {@code dependsOn} array.</p>
	 * @param name The name of the task to create.
	 * @param type The name of the task descriptor for this task.
	 * @param dependsOn The tasks that are dependencies of the new task.
	 * @throws IllegalArgumentException If {@code name} is null or empty.
	 */
	public Task(String name, String type, Task... dependsOn)
	{
	    setName(name);
	    setType(type);

	    dependencies = new Dependencies(this, dependsOn);
	}

	/**
	 * Constructor to create a task with a known task descriptor.
	 * <p>This creates a new {@link Dependencies} instance
	 * to hold the task dependencies and populates it from the
	 * given {@code dependsOn} array.</p>
	 * @param name The name of the task to create.
	 * @param desc The task descriptor for this task. If not null, its name
	 * is used as the type of this task.
	 * @param dependsOn The tasks that are dependencies of the new task.
	 * @throws IllegalArgumentException If {@code name} is null or empty.
	 */
	public Task(String name, TaskDescriptor desc, Task... dependsOn)
	{
	    setName(name);
	    setDescriptor(desc);
	    // With a null descriptor the type is left unset.
	    if (desc != null)
	    {
	        setType(desc.getName());
	    }

	    dependencies = new Dependencies(this, dependsOn);
	}

    /**
     * Get the named dependencies for this task.
     * <p>
     * Tasks may depend on other tasks to complete before they can be run. Rather than sort
     * through the input/output map for each run this is used to name the tasks that this one
     * depends on.
     * </p>
     * @return The dependencies for this task.
     */
    public Dependencies getDependencies()
    {
        if (dependencies == null)
        {
            dependencies = new Dependencies(this);
        }
        return dependencies;
    }

    /**
     * Get the name to be used for the job submitted on behalf of this task.
     * @return The job name or null if no job name has been set.
     */
    public String getJobName()
    {
    	return jobName;
    }

    /**
     * Set the name to be used for the job submitted on behalf of this task.
     * @param jobName The name to be used for the job.
     */
    public void setJobName(String jobName)
    {
    	this.jobName = jobName;
    }

    /**
     * Get the text of the note provided about this task.
     * @return The note on this task or null if no note has been set.
     */
	public String getNote()
    {
        return note;
    }

	/**
	 * Set the text of the note to be provided about this task.
	 * @param note The note text for this task.
	 */
    public void setNote(String note)
    {
        this.note = note;
    }

    /**
     * Get the explicit resource requirements for this task.
     * <p>When none have yet been set this will create a new, empty instance
     * to hold the resource information.</p>
     * @return The resources for this task. Never {@code null}.
     */
    public Resources getResources()
    {
		if (resources == null)
		{
		    resources = new Resources();
		}
		return resources;
	}

    /**
     * Get the extra variables block for this task.
     * @return List of extra variable expressions in this task.
     */
    public ExtraVariables getExtraVariables()
    {
        if (extraVariables == null)
        {
            extraVariables = new ExtraVariables();
        }
        return extraVariables;
    }

    /**
     * Test if the task has any conditions.
     * <p>
     * This method will not cause a new {@link TaskConditions} container
     * to be created if one has not been set, unlike {@link #getConditions()}.
     * </p>
     * @return true If there are conditions listed in the {@code conditions} block.
     */
    public boolean hasConditions()
    {
    	return conditions != null && !conditions.isEmpty();
    }

    /**
     * Get the conditions for this task.
     * <p>
     * A task can have a block of conditions in the form of {@link TaskCondition} instances.
     * </p>
     * @return List of conditions.
     */
    public TaskConditions getConditions()
    {
        if (conditions == null)
        {
            conditions = new TaskConditions();
        }
        return conditions;
    }

    /**
     * Get all the inputs for this task, defined in the pipeline.
     * @return Inputs for this task. Will not return null but may be an empty list.
     * @see getOutputs
     */
    public List<Input> getInputs()
    {
        if (inputs == null)
        {
            // The list is created on demand and stored, so the returned list is the task's own and
            // additions made through it belong to the task. Once it exists, marshalling writes an
            // empty inputs wrapper where there was none before.
            inputs = new LinkedList<>();
        }
        return inputs;
    }

    /**
     * Get one or more inputs from the task with a matching name.
     * @param name The name of the input(s) to retrieve. May be null
     * or an empty string, in which case an empty list is returned.
     * @return A list of matching inputs. This may be empty.
     * @see getInputs
     */
    public List<Input> getInput(String name)
    {
        return extractVariables(getInputs(), name);
    }

    /**
     * As a regular task, inputs should always be checked.
     */
    public boolean shouldCheckInput(String name)
    {
        // Subclasses may override this to skip particular inputs by name.
        return true;
    }

    /**
     * Get all the outputs for this task, defined in the pipeline.
     * @return Outputs from this task. Will not return null but may be empty.
     * @see getOutput
     * @see getInput
     */
    public List<Output> getOutputs()
    {
        if (outputs == null)
        {
            outputs = new LinkedList<>();
        }
        return outputs;
    }

    /**
     * Get the named output from the task.
     * <p>If there are several outputs with the given name, the first is returned.</p>
     * @param name The name of the output to retrieve.
     * @return The output with the given name. If there is no output
     * in this task with a matching name, or the name is null or empty,
     * then {@code null} is returned.
     * @see getOutputs
     */
    public Output getOutput(String name)
    {
        return extractVariable(getOutputs(), name);
    }

    /**
     * As a regular task, outputs should always be checked.
     */
    public boolean shouldCheckOutput(String name)
    {
        return true;
    }

    /**
     * Get the output relationships for this task, i.e. how this task's outputs
     * are related to its inputs.
     * <p>
     * If there are no relations declared then this method will never return
     * {@code null}, as there will always be an empty object created.
     * </p>
     * @return Output relations defined for this task. The set may be empty but will not be {@code null}.
     */
    public IORelationships getRelationships()
    {
        if (relationships == null)
        {
            relationships = new IORelationships();
        }
        return relationships;
    }

    /**
     * Get the arguments for this task.
     * <p>These are the extra parameters and values to be used when
     * performing the task.</p>
     * <p>This will not return null, although the return list may be empty.</p>
     * @return Task arguments.
     * @see Argument
     * @see getArgument
     */
    public List<Argument> getArguments()
    {
        if (arguments == null)
        {
            arguments = new LinkedList<>();
        }
        return arguments;
    }

    /**
     * Get the specific, named argument from this task.
     * <p>This method assumes that the argument is not a list and will
     * only return the first occurrence.</p>
     * @param name The name of the argument to retrieve.
     * @return The argument corresponding to {@code name}, or {@code null}
     * if no such argument exists.
     */
    public Argument getArgument(String name)
    {
        return extractVariable(getArguments(), name);
    }

    /**
     * Get the subtasks declared in this task.
     * <p>The method will never return {@code null}, but the returned
     * object may be empty.</p>
     * @return The subtasks defined in this task.
     */
    public Subtasks getSubtasks()
    {
        if (subtasks == null)
        {
            subtasks = new Subtasks();
        }
        return subtasks;
    }

    /**
     * Get the named task from the subtasks.
     * <p>Note that this only looks through the immediate subtasks of this
     * task and does not search other branches, recursively or otherwise.</p>
     * @param name The name of the subtask to retrieve.
     * @return The subtask with the given name.
     * @throws IllegalArgumentException If {@code name} is null or empty.
     * @throws NoSuchElementException If there is no immediate subtask with the given name.
     */
    public Task getSubtask(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            throw new IllegalArgumentException("Task name cannot be null.");
        }

        // Only the first immediate subtask with this name is returned.
        return getSubtasks().stream()
                            .filter(t -> name.equals(t.getName()))
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException(
                                "There is no subtask called \"" + name + "\" in task " + type));
    }

    @Override
    public List<Task> getTasks()
    {
        return getSubtasks().getTasks();
    }

    @Override
    public Task getTask(String name)
    {
        // Unlike getOutput or getArgument, this lookup throws instead of returning null when
        // nothing matches.
        return getSubtask(name);
    }

    /**
     * List of file names to clean up upon execution of this task.
     * <p>If no clean up files are given then an empty list will be returned
     * (but never null).</p>
     * @return List of cleaned up patterns, may be empty but never null.
     */
    @Override
    public List<CleanUp> getCleanUps()
    {
        if (cleanUps == null)
        {
            cleanUps = new ArrayList<>();
        }
        return cleanUps;
    }

    /**
     * Get the name of the task.
     * @return The name of the task.
     */
    @Override
    public String getName()
    {
    	return name;
    }

    /**
     * Set the name of the task.
     * @param name The new task name. Must not be null or empty.
     * @throws IllegalArgumentException If {@code name} is null or empty.
     */
    public void setName(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            throw new IllegalArgumentException("name cannot be null or empty");
        }
        this.name = name;
    }

    /**
     * Get the name of the type of task that this task contains.
     * @return The type of this task.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Set the type of task represented by this task.
     * <p>This is the name of the task descriptor used to identify the task.</p>
     * @param type The type of the task. It is trimmed, and a blank value becomes null.
     */
    protected void setType(String type)
    {
        // A blank value becomes null, so a whitespace-only type counts as unset.
        this.type = StringUtils.trimToNull(type);
    }

    /**
     * Test if this task's type must be specified.
     * <p>
     * In this class this method always returns {@code true}.
     * </p>
     */
    public boolean isTypeRequired()
    {
        return true;
    }

    /**
     * Regular tasks cannot generate a default task descriptor.
     * @throws UnsupportedOperationException Always.
     */
    public TaskDescriptor makeDefaultTaskDescriptor()
    {
        throw new UnsupportedOperationException("Regular tasks cannot generate default task descriptors.");
    }

    /**
     * Create an appropriate task monitor delegate for this task.
     * @param monitor The task monitor to attach the delegate to.
     * @return A newly allocated {@link StandardTaskMonitorDelegate}.
     * @throws ExecutionException Thrown if the new delegate could not be initialised.
     */
    public TaskMonitorDelegate createTaskMonitorDelegate(TaskMonitor monitor) throws ExecutionException
    {
        // A new delegate is created on every call.
        return new StandardTaskMonitorDelegate(monitor);
    }

    /**
     * Test the task's always run flag.
     * @return {@code true} If this task should be always executed even if
     * some of its inputs are missing, or {@code false} if failure to satisfy
     * its input requirements should prevent execution.
     */
    public boolean isRunAlways()
    {
    	return runAlways == null ? false : runAlways.booleanValue();
    }

    /**
     * Set the always run flag on this task. See {@link #isRunAlways()}.
     * @param runAlways {@code true} if the task should always execute, {@code false} if is should
     * only run if all inputs are present. A {@code null} value means the default ({@code false}).
     */
    public void setRunAlways(Boolean runAlways)
    {
    	this.runAlways = runAlways;
    }

    /**
     * Test if this task is a "quick" task.
     * @return true if this task should be executed immediately and directly by the
     * executor of the workflow that owns this task. The default is false (not quick).
     */
    public boolean isQuick()
    {
    	return quick == null ? false : quick.booleanValue();
    }

    /**
     * Set whether this task is a quick task.
     * @param q true if this task should be executed immediately by the
     * executor of the workflow that owns this task.
     */
    public void setQuick(Boolean q)
    {
    	quick = q;
    }

    /**
     * Get the number of times to attempt execution of this task.
     * @return The attempt count, 1 if not set.
     */
    public int getAttempts()
    {
        return attempts == null ? 1 : attempts.intValue();
    }

    /**
     * Set the number of times to attempt execution of this task.
     * @param a The number of times to attempt execution of the task. This must
     * be 1 or higher, or null for the default.
     * @throws IllegalArgumentException If {@code a} is not null and less than 1.
     */
    public void setAttempts(Integer a)
	{
    	// Like setName, this check applies only to calls from code. Attempt counts read from XML
    	// are written to the field directly.
    	if (a != null && a.intValue() < 1)
    	{
    		throw new IllegalArgumentException("attempts must be >= 1");
    	}

		attempts = a;
	}

    /**
     * Test to see if this task and/or subtasks causes its jobs to log to a file when executing.
     * <p>There is no logging assumed by default, but can be turned on for a whole task
     * in the descriptor, and overridden at the individual task level.</p>
     * @return {@code true} if jobs are logged to a file, or {@code false} if not.
     * @see #setLogged
     */
    public boolean isLogged()
    {
    	// The task's own setting, even false, overrides the descriptor. The descriptor is read on
    	// every call, so setting it later changes the result.
    	if (log != null)
    	{
    		return log;
    	}
    	else if (descriptor != null)
    	{
    		return descriptor.isLogged();
    	}
    	else
    	{
    		return false;
    	}
    }

    /**
     * Set whether job logging is turned on in this task and/or subtasks.
     * @param doLogging {@code true} if jobs should write a log file,
     * {@code false} if they should not, or {@code null} if the setting
     * in the task descriptor should be used.
     */
    public void setLogged(Boolean doLogging)
    {
    	log = doLogging;
    }

    /**
     * Get the identifier of this task's container.
     * <p>
     * This is the value of the {@code container} attribute from the {@code task} block
     * in the workflow descriptor.
     * </p>
     * @return Container identifier, or {@code null} if the task does not
     * have a container.
     * @see Container
     */
    public String getContainerId()
    {
        return containerId;
    }

    /**
     * Set the identifier of this task's container.
     * @param containerId The container's identifier.
     */
    public void setContainerId(String containerId)
    {
        this.containerId = StringUtils.trimToNull(containerId);
    }

    /**
     * Test to see if the task "may be optional".
     * @return {@code true} If the task has a non-blank optional expression,
     * {@code false} if not.
     * @deprecated Add a "whenOn" condition instead.
     */
    @Deprecated
    public boolean mayBeOptional()
    {
        // A whitespace-only expression counts as absent.
        return StringUtils.isNotBlank(optional);
    }

    /**
     * Get the string interpreted as a boolean expression to govern execution
     * of this task during the pipeline.
     * <p>This method is here for backwards-compatibility.</p>
     * @return An expression to be evaluated when deciding to run a task.
     * @see mayBeOptional
     * @deprecated Use optional {@code conditions} with a {@code whenOn}
     * condition instead.
     */
    @Deprecated
    public String getOptionalExpression()
    {
        return optional;
    }

    /**
     * Set an expression to evaluate as a boolean to decide if the task should be run.
     * The task will be considered optional if this method is called with a non-blank string.
     * @param optional Expression to set as the optional flag for this task.
     * @deprecated Use optional {@code conditions} with a {@code whenOn}
     * condition instead.
     */
    @Deprecated
    public void setOptionalExpression(String optional)
    {
        this.optional = optional;
    }

    /**
     * Get the optional FQN of a task controller class.
     * This should not be set if controllerBean is set,
     * they are mutually exclusive attributes.
     */
    public String getControllerClass()
    {
        return controllerClass;
    }

    /**
     * Set the class responsible for collecting outputs, executing the task and processing
     * results.
     * @param controllerClass The controller class.
     */
    public void setControllerClass(String controllerClass)
    {
        // A blank value becomes null, which checkControllers treats as no controller class.
        this.controllerClass = StringUtils.trimToNull(controllerClass);
    }

    /**
     * Get the optional name of a Spring bean containing a task controller.
     * This should not be set if controllerClass is set,
     * they are mutually exclusive attributes.
     */
    public String getControllerBean()
    {
        return controllerBean;
    }

    /**
     * Set the name of the Spring bean to be used as the controller for
     * this task.
     * @param controllerBean The controller bean name.
     */
    public void setControllerBean(String controllerBean)
    {
        this.controllerBean = StringUtils.trimToNull(controllerBean);
    }

	public TaskDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * This is for internal use. Although public, this is only really
     * intended to be used in framework classes.
     */
    public void setDescriptor(TaskDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Get the task's parent task, if it is a subtask.
     * @return The parent task, or null if there is none.
     */
    public Task getParentTask()
    {
        return parentTask;
    }

    /**
     * This is for internal use. Although public, this is only really
     * intended to be used in framework classes.
     */
    public void setParentTask(Task parentTask)
    {
        this.parentTask = parentTask;
    }

    /**
     * Get the container associated with this task. This is null if there is no container
     * and the {@code getContainerId} method should be used in that case.
     * @return The container assigned to this task, or null if no such container
     * has been assigned to this task.
     */
    public Container getContainer()
    {
        return container;
    }

    /**
     * Get the collection of TaskVariables associated with this task.
     * <p>
     * The Task class supports getting {@link Input}s, {@link Output}s,
     * and {@link Argument}s.
     * </p>
     * <p>
     * Never returns null but may return an empty list.
     * </p>
     * @param set The type of variable to retrieve. Unaccounted-for types will
     * cause an {@code IllegalArgumentException}.
     * @return The list from {@code getInputs}, {@code getOutputs},
     * or {@code getArguments} depending on the value of {@code set}.
     */
    public List<? extends TaskVariable> getVariables(TaskVariableSet set)
    {
        // A null set throws NullPointerException from the switch. The default branch is reached
        // only by a TaskVariableSet constant not listed here.
        switch (set)
        {
        case INPUT:
            return getInputs();

        case OUTPUT:
            return getOutputs();

        case ARGUMENT:
            return getArguments();

        default:
            throw new IllegalArgumentException("Know nothing of the variable set " + set);
        }
    }

    public List<? extends TaskVariable> getVariable(TaskVariableSet set, String name)
    {
        return extractVariables(getVariables(set), name);
    }

    // For a null or empty name the result is a shared immutable list, so callers must not add to
    // it. Otherwise matches are exact and keep declaration order.
    private <TV extends TaskVariable> List<TV> extractVariables(List<TV> list, String name)
    {
        if (StringUtils.isEmpty(name))
        {
            return Collections.emptyList();
        }
        else
        {
            return list.stream()
                       .filter(v -> name.equals(v.getName()))
                       .collect(Collectors.toList());
        }
    }

    // Returns the first match in list order, or null. A null or empty name never matches.
    private <TV extends TaskVariable> TV extractVariable(List<TV> list, String name)
    {
        if (StringUtils.isEmpty(name))
        {
            return null;
        }
        return list.stream()
                   .filter(v -> name.equals(v.getName()))
                   .findFirst()
                   .orElse(null);
    }

    /**
     * Provide a string representation of this task. This only gives
     * a small amount of the total data in this task.
     */
    @Override
    public String toString()
    {
        // The type is omitted while it is unset.
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

        builder.append("name", name);
        if (type != null) builder.append("type", type);

        return builder.toString();
    }

    // This method is final so that subclasses keep this order; extra checks belong in
    // checkAdditionalConfiguration. Problems are collected in configurationException rather than
    // thrown, so every check runs even after an earlier one has found errors.
    public final void checkFundamentals(Map<String, Container> availableContainers,
                                  PipelineConfigurationException configurationException,
                                  ConfigurableApplicationContext applicationContext)
    {
        checkVariables(configurationException, applicationContext);
        checkContainer(availableContainers, configurationException);
        // Conditions are checked before controllers. checkConditions turns a deprecated
        // optionalWhen expression into a condition, and only after that does hasConditions see it
        // for the controller warning.
        checkConditions(configurationException);

        checkControllers(configurationException, applicationContext);

        // Only check the program, variables and relations against the descriptor
        // when a descriptor has been set.
        if (descriptor != null)
        {
            checkProgram(configurationException);
            checkInputs(configurationException);
            checkOutputs(configurationException);
            // Relations are validated only after checkInputs and checkOutputs have attached a
            // descriptor to each input and output.
            checkOutputRelations(configurationException);
            checkArguments(configurationException);
        }
    }

    public void checkAdditionalConfiguration(PipelineConfigurationException configurationException,
                                             ConfigurableApplicationContext applicationContext)
    {
        // Default implementation has no additional configuration.
    }

    protected void checkContainer(Map<String, Container> availableContainers,
                                  PipelineConfigurationException configurationException)
    {
        // A blank id skips the lookup and leaves any container assigned earlier unchanged.
        if (StringUtils.isNotBlank(containerId))
        {
            // If it is null, an error is added to configurationException.
            container = availableContainers.get(containerId);
            // The field is assigned before this test, so a failed lookup leaves the container
            // null.
            if (container == null)
            {
                configurationException.add(this, "There is no container with the id \""
                        + containerId + "\" available.");
            }
        }
    }

    /**
     * Check all existing extra variables in this task.
     * <p>
     * Variables defined more than once in the extra variables block are reported,
     * then each variable is checked and set up.
     * </p>
     * <p>Any errors are added to {@code configurationException}.</p>
     * @param configurationException The exception to record any configuration errors to.
     * @param applicationContext The Spring application context passed to each variable's check.
     */
    protected void checkVariables(PipelineConfigurationException configurationException,
                                  ConfigurableApplicationContext applicationContext)
    {
        Set<String> knownVariables = new HashSet<>();
        Set<String> reportedVariables = new HashSet<>();
        if (extraVariables != null && !extraVariables.isEmpty())
        {
            // Check for duplicated variable definitions, first,
            // as variables may refer to others in this block.
            for (ExtraVariable var : extraVariables)
            {
                String name = var.getName();
                // Each repeated name is reported only once, however often it repeats. For example,
                // three entries with the same name give one error.
                if (knownVariables.contains(name)
                 && ! reportedVariables.contains(name))
                {
                    configurationException.add(this, "The variable \"" + name
                            + "\" in the extra variables block appears more than once.");
                    reportedVariables.add(name);
                }
                knownVariables.add(name);
            }

            // Now check each variable.
            for (ExtraVariable var : extraVariables)
            {
                // Every entry is set up in declaration order, duplicates included.
                var.checkAndSetup(applicationContext, this, configurationException);
            }
        }
    }

    protected void checkConditions(PipelineConfigurationException configurationException)
    {
        if (mayBeOptional())
        {
            // Each call with a non-blank optional expression appends a new condition to the block.
            getConditions().add(new WhenOnCondition(ConditionBecomes.OPTIONAL, optional));
            configurationException.addWarning(this, "The \"optionalWhen\" attribute is deprecated"
                    + " in work flow 1.8+. Use a \"whenOn\" condition and make the task become optional.");
        }

        if (hasConditions())
        {
            for (TaskCondition condition : conditions)
            {
                condition.validate(configurationException, this);
            }
        }
    }

    protected void checkControllers(PipelineConfigurationException configurationException,
                                    ConfigurableApplicationContext applicationContext)
    {
        // Setting both is only a warning. The bean wins because of the else-if below.
        if (controllerClass != null && controllerBean != null)
        {
            configurationException.addWarning(this, "Both a controller class and controller bean have been"
                                                  + " defined. Can only use one, and will use the \""
                                                  + controllerBean + "\" Spring bean.");
        }

        if ((controllerClass != null || controllerBean != null) && hasConditions())
        {
            configurationException.addWarning(this, "A controller class or bean has been defined as well as task"
                    + " conditions or an optional execution expression. The conditions will be ignored"
                    + " as the controller takes precedence.");
        }

        if (controllerBean != null)
        {
            // Make sure a bean with this name is in the Spring context.
            try
            {
                assert applicationContext.getBeanFactory() != null : "No bean factory available on application context.";
                // getBeanDefinition throws NoSuchBeanDefinitionException for an unknown name,
                // which the outer catch handles. It looks only at this bean factory, not at any
                // parent context.
                BeanDefinition definition = applicationContext.getBeanFactory().getBeanDefinition(controllerBean);
                // Check that the scope of the bean is prototype.
                if ( ! "prototype".equals(definition.getScope()) )
                {
                    // Any scope other than prototype is rejected, since a controller instance must
                    // not be shared between tasks.
                    configurationException.add(this, "The controller bean \"" + controllerBean
                                                   + "\" is not a prototype bean. Task controller beans"
                                                   + " cannot be shared and must be prototype scope.");
                }
                else
                {
                    // Create an instance to check that it is a valid type.
                    try
                    {
                        // This creates a real prototype instance only to test its type. Any
                        // failure here, including from the lookup itself, goes to the inner catch
                        // rather than the outer NoSuchBeanDefinitionException one.
                        Object bean = applicationContext.getBean(controllerBean);

                        if ( ! (bean instanceof TaskController) )
                        {
                            configurationException.add(this, "The controller bean \"" + controllerBean
                                    + "\" is of a class that does not implement the TaskController interface ("
                                    + bean.getClass().getName() + ").");
                        }
                    }
                    catch (Exception e)
                    {
                        // Creating the bean caused a problem for some reason.
                        // Put together a simple message and we'll continue.
                        Throwable inner = ExceptionUtils.innermostThrowable(e);
                        // Only the innermost cause is reported, by its short class name and
                        // message.
                        configurationException.add(this, "The controller bean \""
                                + controllerBean + "\" raised an error on creation. "
                                + ClassUtils.getShortClassName(inner.getClass())
                                + ": " + inner.getMessage());
                    }
                }
            }
            catch (NoSuchBeanDefinitionException e)
            {
                configurationException.add(this, "There is no bean in the Spring application context called \""
                                               + controllerBean + "\" that can be used as a task controller.");
            }
        }
        else if (controllerClass != null)
        {
            // Make sure a class of the given name can be obtained and that it implements TaskController.
            try
            {
                // Class.forName loads and initialises the class, so its static initialisers run
                // during configuration checking. Only assignability is tested; no instance is
                // created.
                Class<?> controllerType = Class.forName(controllerClass);

                if ( ! TaskController.class.isAssignableFrom(controllerType) )
                {
                    configurationException.add(this, "The class \"" + controllerClass
                                                   + "\" does not implement the TaskController interface.");
                }
            }
            catch (ClassNotFoundException e)
            {
                configurationException.add(this, "There is no class \""
                                               + controllerClass + "\" on the class path for the task controller.");
            }
        }
    }

    protected void checkProgram(PipelineConfigurationException configurationException)
    {
        assert descriptor != null : "checkProgram should not be called when there is no task descriptor.";
        Program p = descriptor.getProgram();
        // Program types not listed here pass without a check. An INBUILT program with no
        // executable also passes, because checkForJavaTask skips an empty class name.
        switch (p.getType())
        {
        case INBUILT:
            checkForJavaTask(configurationException);
            break;

        case JAVA_CLASS:
            if ( StringUtils.isEmpty(p.getExecutable()) )
            {
                configurationException.add(this, "No class name set for execution.");
            }
            checkForJavaTask(configurationException);
            break;

        case GROOVY:
            if ( StringUtils.isEmpty(p.getExecutable()) )
            {
                configurationException.add(this, "No Groovy script given for execution.");
            }
            break;

        case COMMAND_LINE:
        case EXTERNAL_JAVA:
            if ( StringUtils.isEmpty(p.getExecutable()) )
            {
                configurationException.add(this, "No command line set for execution.");
            }
            break;
        }
    }

    private void checkForJavaTask(PipelineConfigurationException configurationException)
    {
        Program p = descriptor.getProgram();
        String className = p.getExecutable();
        if ( StringUtils.isNotEmpty(className) )
        {
            try
            {
                // asSubclass throws ClassCastException when the class is not a JavaTask. Its
                // result is not needed; the call exists only for that check.
                Class.forName(className).asSubclass(JavaTask.class);
            }
            catch (ClassNotFoundException e)
            {
                configurationException.add(this, "Class specified cannot be found: " + className);
            }
            catch (ClassCastException e)
            {
                configurationException.add(this, "Class specified does not implement JavaTask: " + className);
            }
        }
    }

    protected void checkInputs(PipelineConfigurationException configurationException)
    {
        assert descriptor != null : "checkInputs should not be called when there is no task descriptor.";

        // This is a MessageFormat pattern: {0} is the position of the definition, {1} the input
        // name, and {2} the differing property.
        String mismatchTemplate = "The {0} definition of input \"{1}\" has a different {2} to the first." +
        		                  " This will be ignored.";

        // Gather input dependencies together so we can ensure multiple definitions
        // are at least compatible, they'll use the first listed definition anyway.
        Map<String, List<Input>> implementations = new HashMap<>();
        for (Input id : getInputs())
        {
            // Inputs are grouped by name in declaration order, so index 0 always holds the first
            // definition.
            List<Input> jointInputs = implementations.get(id.getName());

            if (jointInputs == null)
            {
                jointInputs = new ArrayList<>();
                implementations.put(id.getName(), jointInputs);
            }
            else
            {
                // These checks only apply when there are multiple input definitions.
                Input first = jointInputs.get(0);
                // This is the 1-based position of the definition being added; for example, 2 for
                // the second input with this name. Every later definition is compared with the
                // first one, not with the one before it.
                int number = jointInputs.size() + 1;

                if (id.isTemporary() != first.isTemporary())
                {
                    configurationException.addWarning(this, id, MessageFormat.format(
                            mismatchTemplate, number, id.getName(), "temporary flag"));
                }
                if (id.isOrdered() != first.isOrdered())
                {
                    configurationException.addWarning(this, id, MessageFormat.format(
                            mismatchTemplate, number, id.getName(), "ordered flag"));
                }
                if (id.getMinimumNumber() != first.getMinimumNumber())
                {
                    configurationException.addWarning(this, id, MessageFormat.format(
                            mismatchTemplate, number, id.getName(), "minimumNumber"));
                }
            }
            jointInputs.add(id);
        }

        // Make a map of the descriptor's input definitions by name, from which
        // the ones implemented by this task are removed.
        Map<String, InputDescriptor> definitions = new HashMap<>();
        for (InputDescriptor id : descriptor.getInputs())
        {
            definitions.put(id.getName(), id);
        }

        // An explicit iterator is used so matched entries can be removed while iterating without a
        // ConcurrentModificationException.
        Iterator<Entry<String, List<Input>>> inputIter = implementations.entrySet().iterator();
        while (inputIter.hasNext())
        {
            Entry<String, List<Input>> entry = inputIter.next();
            String inputName = entry.getKey();
            List<Input> inputs = entry.getValue();
            Input exemplar = inputs.get(0);

            if (definitions.containsKey(inputName))
            {
                // This is a defined input, use the descriptor's definition for this.
                InputDescriptor desc = definitions.get(inputName);
                for (Input in : inputs)
                {
                    // Every definition sharing the name gets the same descriptor.
                    in.setDescriptor(desc);
                }
                // Removing from both maps leaves definitions holding only the descriptor inputs
                // this task does not implement, which the final loop checks.
                inputIter.remove();
                definitions.remove(inputName);
            }
            else if (checkVariableNotMistyped(exemplar, configurationException))
            {
                // This input is not in the descriptor. Report it (unless the
                // program is inbuilt) and generate a default descriptor for it.
                if (descriptor.getProgram().getType() != ProgramType.INBUILT)
                {
                    configurationException.addInformational(this, exemplar,
                            "The input '" + inputName + "' is not defined by the corresponding task definition.");
                }

                InputDescriptor dummy = new InputDescriptor(inputName);
                dummy.setGenerated(true);
                dummy.setPlurality(Fileset.MULTIPLE);
                // An input gets SINGLE only when it is the one input of this name and uses an
                // exact pattern. Two exact inputs with the same name still give MULTIPLE.
                if (exemplar.getPatternType() == FilenamePattern.EXACT && inputs.size() == 1)
                {
                    dummy.setPlurality(Fileset.SINGLE);
                }
                // The required flag and pattern type are taken from the first definition only.
                dummy.setRequired(exemplar.getRequired());
                dummy.setDescription("Auto generated default descriptor for input \""
                        + inputName + "\"");

                for (Input in : inputs)
                {
                    in.setDescriptor(dummy);
                }
            }

        }

        // Finally, check that all the required definitions have been implemented in the pipeline.
        // Any the pipeline has implemented have already been taken out in the previous step.
        for (InputDescriptor def : definitions.values())
        {
            if ( def.isRequired(IORequired.NICE) )
            {
                configurationException.add(this, def, "Required input \"" +
                    def.getName() + "\" is undefined.");
            }
        }
    }

    protected void checkOutputs(PipelineConfigurationException configurationException)
    {
        assert descriptor != null : "checkInputs should not be called when there is no task descriptor.";

        Map<String, Output> implementations = new HashMap<>();
        for (Output id : getOutputs())
        {
            // The map is keyed by name, so if two outputs share a name, the later one replaces the
            // earlier. Only the later one is matched to a descriptor here.
            implementations.put(id.getName(), id);
        }

        Map<String, OutputDescriptor> definitions = new HashMap<>();
        for (OutputDescriptor id : descriptor.getOutputs())
        {
            definitions.put(id.getName(), id);
        }

        Iterator<Entry<String, Output>> outputIter = implementations.entrySet().iterator();
        while (outputIter.hasNext())
        {
            Entry<String, Output> entry = outputIter.next();
            String outputName = entry.getKey();
            Output output = entry.getValue();

            if ( definitions.containsKey(outputName) )
            {
                entry.getValue().setDescriptor(definitions.get(outputName));
                outputIter.remove();
                definitions.remove(outputName);
            }
            else if (checkVariableNotMistyped(output, configurationException))
            {
                // This output is not in the descriptor. Report it (unless the
                // program is inbuilt) and generate a default descriptor for it.
                if (descriptor.getProgram().getType() != ProgramType.INBUILT)
                {
                    configurationException.addInformational(this, output,
                            "The output '" + outputName + "' is not defined by the corresponding task definition.");
                }

                OutputDescriptor dummy = new OutputDescriptor(outputName);
                dummy.setGenerated(true);
                // An exact pattern always gives SINGLE here. Unlike inputs, repeated names play no
                // part, because the map holds one output per name.
                dummy.setPlurality(output.getPatternType() == FilenamePattern.EXACT ?
                                       Fileset.SINGLE : Fileset.MULTIPLE);
                dummy.setRequired(output.getRequired());
                dummy.setDescription("Auto generated default descriptor for output \""
                        + outputName + "\"");

                entry.getValue().setDescriptor(dummy);
            }

        }

        for (OutputDescriptor def : definitions.values())
        {
            if ( def.isRequired(IORequired.NICE) )
            {
                configurationException.add(this, def, "Required output \"" +
                    def.getName() + "\" is undefined.");
            }
        }

        // Check for warnings about optional tasks.
        int requiredOutputCount = 0;
        for (Output id : getOutputs())
        {
            // Outputs that still have no descriptor, such as ones rejected as mistyped, count as
            // required.
            if (id.getDescriptor() == null || id.isRequired(IORequired.NICE))
            {
                ++ requiredOutputCount;
            }
        }

        // An empty output list also triggers this warning unless the task always runs.
        if ( !isRunAlways() && requiredOutputCount == 0 )
        {
            configurationException.addWarning(this, "Task has only optional outputs. "
                    + "This may result in the task not running when one would otherwise expect it to.");
        }
    }

    protected void checkOutputRelations(PipelineConfigurationException configurationException)
    {
        if (relationships != null && !relationships.isEmpty())
        {
            for (IORelation relation : relationships)
            {
                relation.validate(configurationException, this);
            }
        }
    }

    protected void checkArguments(PipelineConfigurationException configurationException)
    {
        assert descriptor != null : "checkInputs should not be called when there is no task descriptor.";

        // Start with the ones defined by the task descriptor so that we can take
        // entries out of it.
        Map<String, ArgumentDescriptor> definitions = new HashMap<>();
        for (ArgumentDescriptor desc : descriptor.getArguments())
        {
            definitions.put(desc.getName(), desc);
        }

        // Gather all argument definitions together, for merging.
        Map<String, List<Argument>> implementations = new HashMap<>();
        for (Argument ad : getArguments())
        {
            List<Argument> jointArgs = implementations.get(ad.getName());
            if (jointArgs == null)
            {
                jointArgs = new ArrayList<>();
                implementations.put(ad.getName(), jointArgs);
            }
            jointArgs.add(ad);
        }

        // Now compare the set from the descriptor and pipeline.
        for (Entry<String, List<Argument>> entry : implementations.entrySet())
        {
            String argName = entry.getKey();

            List<Argument> args = entry.getValue();
            // The first occurrence stands for the group in messages. If the name clashes with a
            // descriptor input or output, these arguments are left without any descriptor.
            Argument exemplar = args.get(0);

            if ( definitions.containsKey(entry.getKey()) )
            {
                ArgumentDescriptor desc = definitions.get(argName);
                // Check that something defined as a "no value" has boolean type.
                if (desc.hasNoValue() && desc.getType() != ArgumentType.BOOLEAN)
                {
                    configurationException.addInformational(this, exemplar,
                            "Argument \"" + exemplar.getName()
                            + "\" is defined as a no-value argument but its type is not boolean.");
                }
                // The warning does not drop the extra occurrences. Every one of them still gets
                // the descriptor below.
                if (args.size() > 1 && !desc.getType().isList())
                {
                    configurationException.addWarning(this, exemplar,
                            "Argument \"" + exemplar.getName()
                            + "\" is defined more than once but it is not a list type.");
                }
                for (Argument arg : args)
                {
                    arg.setDescriptor(desc);
                }
                definitions.remove(entry.getKey());
            }
            else if (checkVariableNotMistyped(exemplar, configurationException))
            {
                ArgumentDescriptor dummy = new ArgumentDescriptor(argName);
                dummy.setGenerated(true);
                dummy.setDescription("Auto generated default descriptor for argument \""
                        + argName + "\"");
                // A name used more than once becomes a string list, and a name used once a plain
                // string. For example, two entries with the same undeclared name give STRING_LIST.
                dummy.setType(args.size() > 1 ? ArgumentType.STRING_LIST
                                              : ArgumentType.STRING);
                for (Argument arg : args)
                {
                    arg.setDescriptor(dummy);
                }

                // Similarly to using an undefined input, let people know
                // that an argument undefined by the descriptor is being used here.
                if (descriptor.getProgram().getType() != ProgramType.INBUILT)
                {
                    configurationException.addInformational(this, exemplar,
                            "The argument '" + argName + "' is not defined by the corresponding"
                            + " task definition. Set as a " + dummy.getType().value() + " argument.");
                }
            }
        }

        // Now that all the arguments declared by this task have been matched up with
        // their definitions, we're left with the definitions that haven't been
        // implemented in the pipeline configuration.
        // Check to see if there is an inherited value for any of these arguments and
        // use that if necessary.
        Iterator<Entry<String, ArgumentDescriptor>> descriptorIter = definitions.entrySet().iterator();
        while (descriptorIter.hasNext())
        {
            ArgumentDescriptor def = descriptorIter.next().getValue();

            // The nearest ancestor wins. Each level's arguments are scanned in full before moving
            // up, and the search stops at the first parent that has an argument of this name. The
            // new argument refers to that parent and its argument by name; no value is copied
            // here.
            Task recursiveParent = parentTask;
            boolean inherited = false;
            // Walk up the parent tree to see if a parent declared this argument.
            while (!inherited && recursiveParent != null)
            {
                for (Argument parentArg : recursiveParent.getArguments())
                {
                    // If this parent task's argument is one of the undefined descriptors then use it.
                    if (! parentArg.getName().equals(def.getName()))
                    {
                        continue;
                    }

                    // The inherited argument gets its descriptor at creation, because it was not
                    // in the list when the matching loop above ran.
                    Argument newArg = new Argument(def.getName(), def);
                    newArg.setOrigin(VariableOrigin.INHERITED);
                    newArg.setDependency(recursiveParent.getName());
                    newArg.setReference(parentArg.getName());

                    // Insert the argument at the position matching the order
                    // of the task descriptor's arguments.
                    int argumentIndex = descriptor.getArguments().indexOf(def);
                    assert argumentIndex >= 0 : "Argument descriptor " + def.getName()
                                              + " not found despite coming from task.";
                    // Insert at the descriptor's position, capped at the current list size so
                    // List.add cannot throw. For example, with descriptor arguments [a, b, c, d]
                    // and a task listing only d, an inherited c has indexOf 2 while the list holds
                    // 1 entry, so c goes in at 1, after d. The definitions map is a HashMap, so
                    // when several arguments are added here their final order depends on its
                    // iteration order, not on the descriptor's.
                    getArguments().add(Math.min(argumentIndex, getArguments().size()), newArg);

                    inherited = true;
                    configurationException.addInformational(this, newArg,
                            "Implicitly inherited argument " + def.getName() +
                            " value from parent task " + recursiveParent);

                    // Removing the definition keeps it out of the final loop. It is then neither
                    // reported as missing nor given its default, so an inherited value always
                    // takes precedence over a descriptor default.
                    descriptorIter.remove();
                    break;
                }
                recursiveParent = recursiveParent.getParentTask();
            }
        }

        // Finally, check that all the required definitions have been implemented in the pipeline.
        for (ArgumentDescriptor def : definitions.values())
        {
            // If there was no inherited (from the parent task) then maybe there is a default value for it.
            if ( def.isRequired() )
            {
                // A required argument never falls back to its default. It must be given in this
                // task or by an ancestor.
                configurationException.add(this, def, "Required argument \"" +
                    def.getName() + "\" is undefined.");
            }
            else if (StringUtils.isNotEmpty(def.getDefault()))
            {
                Argument newArg = new Argument(def.getName(), def);
                newArg.setOrigin(VariableOrigin.VALUE);
                newArg.setValue(def.getDefault());

                // We should create this argument to reflect the defaults.
                int argumentIndex = descriptor.getArguments().indexOf(def);
                assert argumentIndex >= 0 : "Argument descriptor " + def.getName() + " not found.";
                // This is the same capped insertion as for inherited arguments. Only optional
                // definitions with a non-empty default get an argument. An optional one with an
                // empty or absent default adds nothing to the list.
                getArguments().add(Math.min(argumentIndex, getArguments().size()), newArg);

                configurationException.addInformational(this, newArg, "Argument " +
                        def.getName() + " set from its descriptor's default value.");
            }
        }
    }

    /**
     * Check an input, output or argument to make sure that it does not share its name with
     * task descriptor entries that are of the wrong variable class (e.g. output where an input
     * is expected). If such an error is found it is reported and this method returns false.
     * @param variable The variable (input, output, or argument) to check against the task descriptor.
     * @param configurationException The exception to record the errors to.
     * @return {@code true} if no mis-match between the variable and the descriptor was found, or
     * {@code false} if it was.
     */
    private boolean checkVariableNotMistyped(TaskVariable variable,
                                             PipelineConfigurationException configurationException)
    {
        // With no descriptor there is nothing to clash with, so the variable passes.
        boolean ok = true;

        if (descriptor != null)
        {
            // Check against the descriptor variables of the other types.
            switch (variable.getClassification())
            {
            case INPUT:
                // && stops at the first clash, so at most one mismatch error is reported per
                // variable.
                ok = checkVariableNotDefinedAs(variable, descriptor.getOutputs(), configurationException) &&
                     checkVariableNotDefinedAs(variable, descriptor.getArguments(), configurationException);
               break;
            case OUTPUT:
                ok = checkVariableNotDefinedAs(variable, descriptor.getInputs(), configurationException) &&
                     checkVariableNotDefinedAs(variable, descriptor.getArguments(), configurationException);
                break;
            case ARGUMENT:
                ok = checkVariableNotDefinedAs(variable, descriptor.getInputs(), configurationException) &&
                     checkVariableNotDefinedAs(variable, descriptor.getOutputs(), configurationException);
            default:
                break;
            }
        }

        return ok;
    }

    private boolean checkVariableNotDefinedAs(TaskVariable variable,
                                              List<? extends Descriptor> descriptors,
                                              PipelineConfigurationException configurationException)
    {
        String name = variable.getName();
        for (Descriptor d : descriptors)
        {
            // Names are compared exactly and case-sensitively. The first clashing descriptor is
            // reported and ends the search.
            if ( name.equals(d.getName()) )
            {
                String variableType = variable.getClassification().toString().toLowerCase();
                String descriptorType = d.getDescriptorType().toString().toLowerCase();

                configurationException.add(this, variable, MessageFormat.format(
                        MISMATCHED_VARIABLE_MESSAGE, name, descriptorType, variableType));
                return false;
            }
        }

        return true;
    }
}

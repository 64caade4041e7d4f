/*
 * Holds the task and pipeline configuration that a version extractor works with, and turns a
 * task's argument values into the form its command will see by passing each one through the
 * subclass's remapping. setupFor must run first: both extraction methods throw
 * IllegalStateException until it has stored a non-null task and config. extractArgumentValues
 * returns the remapped values as a map. expandVersionExpression substitutes those values, or
 * environment variables and system properties, into a version expression, and formats each
 * argument with its descriptor's flag, quoting and list rules. Subclasses decide how values, files
 * and the final command line change for where the command runs.
 */
package org.cyrelin.workflow.tracking.versions.container;

import java.io.File;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.execution.ArgumentConversionException;
import org.cyrelin.workflow.execution.ExpressionExpansionException;
import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.UndefinedTaskVariableException;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all the container version extractors.
 *
 */
public abstract class ContainerExtractor
{
    /**
     * Log output from every extractor goes under the ExternalTaskMonitor logger name, not this
     * class's name.
     */
    protected Logger logger = LoggerFactory.getLogger(ExternalTaskMonitor.class);

    /**
     * Both fields stay null until setupFor is called, which is what the extraction methods test
     * before doing any work.
     */
    protected Task task;
    protected PipelineConfig config;

    protected ContainerExtractor() {}

    public Task getTask()
    {
        return task;
    }

    public PipelineConfig getConfig()
    {
        return config;
    }

    /**
     * Tells callers whether the command built here runs inside a container rather than directly on
     * the host.
     */
    public abstract boolean isRunInContainer();

    /**
     * Set the task to work with while extracting the versions.
     * @param task the task that the command line is for.
     * @param config the pipeline configuration for the task..
     */
    protected void setupFor(Task task, PipelineConfig config)
    {
        // Rejecting nulls here lets the extraction methods treat a non-null task and config as
        // proof that setup happened; subclasses that override this call it first.
        if (task == null)
            throw new IllegalArgumentException("Task cannot be null.");
        if (config == null)
            throw new IllegalArgumentException("Pipeline config cannot be null.");

        this.task = task;
        this.config = config;
    }

    /**
     * Given an argument and its host-side value, which may be null, returns the value the command
     * should see; implementations may hand back the same object unchanged.
     */
    public abstract Object remappedArgument(Argument argument, Object value);

    public abstract File remappedFile(File file);

    public Map<String, Object> extractArgumentValues()
    throws UndefinedTaskVariableException,
           ArgumentConversionException,
           ExpressionExpansionException
    {
        if (task == null || config == null)
            throw new IllegalStateException("setupFor has not been called for this extractor.");

        // TaskMonitor fills this with the task's argument values, only warning when a variable is
        // missing, before each value is remapped.
        Map<String, Object> arguments = new HashMap<>();

        // Extract the standard default arguments.
        TaskMonitor.extractArgumentValues(config, task, arguments, logger, MissingVariableBehaviour.WARNING);

        // Each declared argument's value is replaced in place by its remapped form; an argument
        // without a value passes null to remappedArgument.
        for (Argument arg : task.getArguments())
        {
            Object hostValue = arguments.get(arg.getName());
            Object containerValue = remappedArgument(arg, hostValue);
            arguments.put(arg.getName(), containerValue);
        }

        return arguments;
    }

    public String expandVersionExpression(String expression, boolean withQuotes)
    throws UndefinedTaskVariableException,
           ArgumentConversionException,
           ExpressionExpansionException
    {
        if (task == null || config == null)
            throw new IllegalStateException("setupFor has not been called for this extractor.");

        Map<String, Object> arguments = new HashMap<>();

        // Extract the standard default arguments.
        TaskMonitor.extractArgumentValues(config, task, arguments, logger, MissingVariableBehaviour.WARNING);

        // Descriptors give formatting rules for every argument the task type declares, while
        // definitions and values cover only the arguments the task actually sets.
        Map<String, ArgumentDescriptor> variableDescs = new HashMap<>();
        Map<String, Argument> variableDefs = new HashMap<>();
        Map<String, Object> variableValues = new HashMap<>();
        Set<String> knownArguments = new HashSet<String>();

        for (Argument arg : task.getArguments())
        {
            // When a task lists the same argument name more than once, only the first occurrence
            // is remapped and used.
            if (! knownArguments.contains(arg.getName()))
            {
                Object hostValue = arguments.get(arg.getName());
                Object containerValue = remappedArgument(arg, hostValue);
                variableValues.put(arg.getName(), containerValue);
                variableDefs.put(arg.getName(), arg);
                knownArguments.add(arg.getName());
            }
        }

        for (ArgumentDescriptor desc : task.getDescriptor().getArguments())
            variableDescs.put(desc.getName(), desc);


        // appendReplacement writes into a StringBuffer, so the output uses one rather than the
        // StringBuilder that is reused for each value.
        StringBuffer commandLineWriter = new StringBuffer(4096);
        StringBuilder valueBuilder = new StringBuilder();

        // Group 1 of the pattern is an optional qualifier and group 2 the variable name;
        // appendReplacement and appendTail copy the text between matches unchanged.
        Matcher matcher = TaskLoader.VARIABLE_PATTERN.matcher(expression);
        while (matcher.find())
        {
            String qualifier = matcher.group(1);
            String variable = matcher.group(2);

            // An "@" qualifier reads the environment first, then the JVM system properties, and
            // fails only if neither holds the name.
            if ("@".equals(qualifier))
            {
                String value = System.getenv(variable);
                if (value == null)
                    value = System.getProperty(variable);

                if (value == null)
                    throw new UndefinedTaskVariableException(task, "There is no environment variable or system property \"" + variable + "\" defined.", null);
                // quoteReplacement keeps any $ or backslash in the value from being read as a
                // group reference.
                matcher.appendReplacement(commandLineWriter, Matcher.quoteReplacement(value));
            }
            else
            {
                ArgumentDescriptor descriptor = variableDescs.get(variable);
                Argument definition = variableDefs.get(variable);

                // An argument the task does not set is an error if the descriptor is unknown or
                // marks it as required; an optional one falls through with a null value and
                // expands to an empty string.
                if (definition == null)
                {
                    if (descriptor == null)
                        throw new UndefinedTaskVariableException(task, "The argument \"" + variable + "\" is not declared in the \"" + task.getType() + "\" task descriptor.", null);
                    else if (descriptor.mustBeDefined())
                        throw new UndefinedTaskVariableException(task, "The required argument \"" + variable + "\" has not been defined.", descriptor);
                }

                assert descriptor != null;

                Object value = variableValues.get(variable);

                // The builder is shared across matches, so it is cleared before each argument is
                // formatted.
                valueBuilder.setLength(0);

                final boolean hasFlag = descriptor.hasFlag();
                final boolean flagOnly = descriptor.hasNoValue();
                final boolean useEmptyValue = descriptor.useEmptyValue();
                final String listDelimiter = config.formatString(descriptor.getListDelimiter());
                // Quotes are added only when the caller asks for them and the descriptor marks the
                // argument as quoted.
                final String quote = (withQuotes && descriptor.isQuoted()) ? "\"" : "";

                if (flagOnly)
                {
                    // A flag-only argument must hold a Boolean; the flag is written only when the
                    // value is true, and a null value counts as false.
                    boolean present = value != null && (Boolean) value;
                    if (present)
                    {
                        valueBuilder.append(descriptor.getFlag());
                    }
                }
                else if (value != null)
                {
                    // Array elements that are null or blank are skipped unless useEmptyValue is
                    // set. An all-blank array therefore gives nothing when flags repeat, but still
                    // gives the flag, separator and quotes otherwise.
                    if (value.getClass().isArray())
                    {
                        final int length = Array.getLength(value);

                        // With flag "-i", separator " " and elements a.txt and b.txt, this branch
                        // yields -i a.txt -i b.txt: one flag per kept element, with elements
                        // separated by spaces.
                        if (descriptor.repeatFlag())
                        {
                            boolean first = true;
                            for (int i = 0 ; i < length ; ++i)
                            {
                                Object element = Array.get(value, i);

                                if (useEmptyValue || (element != null && StringUtils.isNotBlank(element.toString())))
                                {
                                    if (!first)
                                        valueBuilder.append(' ');

                                    if (hasFlag)
                                    {
                                        valueBuilder.append(descriptor.getFlag());
                                        valueBuilder.append(descriptor.getFlagSeparator());
                                    }
                                    valueBuilder.append(quote).append(element).append(quote);
                                    first = false;
                                }
                            }
                        }
                        else
                        {
                            // Here one flag precedes a single list: with delimiter "," the same
                            // elements yield -i a.txt,b.txt, and any quotes wrap the whole list
                            // rather than each element.
                            if (hasFlag)
                            {
                                valueBuilder.append(descriptor.getFlag());
                                valueBuilder.append(descriptor.getFlagSeparator());
                            }

                            valueBuilder.append(quote);
                            boolean first = true;
                            for (int i = 0 ; i < length ; ++i)
                            {
                                Object element = Array.get(value, i);
                                if (useEmptyValue || (element != null && StringUtils.isNotBlank(element.toString())))
                                {
                                    if (!first)
                                        valueBuilder.append(listDelimiter);
                                    valueBuilder.append(element);
                                    first = false;
                                }
                            }
                            valueBuilder.append(quote);
                        }
                    }
                    else
                    {
                        // A scalar value that is blank, such as "  ", is dropped together with its
                        // flag unless useEmptyValue is set.
                        if (useEmptyValue || StringUtils.isNotBlank(value.toString()))
                        {
                            if (hasFlag)
                            {
                                valueBuilder.append(descriptor.getFlag());
                                valueBuilder.append(descriptor.getFlagSeparator());
                            }

                            valueBuilder.append(quote).append(value).append(quote);
                        }
                    }
                }

                // Whatever the builder holds, possibly nothing, replaces the whole matched
                // variable reference.
                matcher.appendReplacement(commandLineWriter, Matcher.quoteReplacement(valueBuilder.toString()));
            }
        }
        // Copies the text after the last match so the tail of the expression is kept.
        matcher.appendTail(commandLineWriter);

        return commandLineWriter.toString();
    }

    /**
     * Wraps an already expanded command line with whatever the subclass needs to run it in its
     * environment.
     */
    public abstract String addContainerInstructions(String commandLine);
}

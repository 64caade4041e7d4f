package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.AcquiredVariableDefinition;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when the inputs of a task are missing or are not what the task needs.
 * The inputs concerned are added to the exception after it is created, and the
 * message lists them with their file patterns as expanded with the task's configuration.
 */
public class IncorrectInputsException extends ExecutionException
{
    private static final long serialVersionUID = -8119282624389637155L;

    /** The configuration used to expand the file patterns in the message. */
    private final transient PipelineConfig configuration;

    /** Inputs with no files at all. */
    private final transient List<Input> missingInputs = new ArrayList<Input>();

    /** Inputs with files, but not the right files. */
    private final transient List<Input> incorrectInputs = new ArrayList<Input>();

    /**
     * @param task The task whose inputs are wrong.
     * @param message The description of the problem.
     * @param configuration The configuration of the task, for expanding file patterns.
     */
    public IncorrectInputsException(Task task, String message, PipelineConfig configuration)
    {
        // The input lists start empty; with none added, getMessage() returns just this message.
        super(task, message);
        this.configuration = configuration;
    }

    /**
     * Record an input for which no file exists.
     * @param input The missing input.
     */
    public void addMissingInput(Input input)
    {
        // Inputs are kept in the order added and not de-duplicated; adding one twice lists it
        // twice.
        missingInputs.add(input);
    }

    /**
     * Record an input whose files are not those required, for example too few of them.
     * @param input The incorrect input.
     */
    public void addIncorrectInput(Input input)
    {
        incorrectInputs.add(input);
    }

    /**
     * The message is followed by a line for each missing and each incorrect input.
     */
    @Override
    public String getMessage()
    {
        // Built afresh on each call, so inputs added after the exception was created still appear.
        StringBuilder message = new StringBuilder(super.getMessage());
        // Missing inputs are always listed before incorrect ones, whatever order they were added
        // in.
        for (Input input : missingInputs)
        {
            message.append("\nMissing input \"").append(input.getName()).append("\": ");
            appendPatterns(message, input);
        }
        for (Input input : incorrectInputs)
        {
            message.append("\nIncorrect input \"").append(input.getName()).append("\": ");
            appendPatterns(message, input);
        }
        return message.toString();
    }

    private void appendPatterns(StringBuilder message, Input input)
    {
        // Undefined variables are left out rather than failing while the message is built.
        String separator = "";
        // An input with no acquired definitions gets nothing after its colon.
        for (AcquiredVariableDefinition definition : input.getAcquiredDefinitions())
        {
            message.append(separator);
            message.append(configuration.formatString(definition.getValue(), MissingVariableBehaviour.NOTHING));
            // Set after the first pattern, so patterns are joined as "a, b" with no leading
            // separator.
            separator = ", ";
        }
    }
}

package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Thrown when a task has finished but its outputs are missing or are not what was expected.
 * The outputs concerned are added to the exception after it is created, and the message
 * lists them with their destinations as expanded with the task's configuration.
 * <p>
 * The task may well produce its outputs if it is run again, so this failure can be retried.
 */
public class IncorrectOutputsException extends ExecutionException
{
    /**
     * The output lists and the configuration are transient, so they are not part of the serialised
     * form of the exception.
     */
    private static final long serialVersionUID = 2245262757125386187L;

    /** The configuration used to expand the destinations in the message. */
    private final transient PipelineConfig configuration;

    /** Outputs with no files at all. */
    private final transient List<Output> missingOutputs = new ArrayList<Output>();

    /** Outputs with files, but not the expected files. */
    private final transient List<Output> incorrectOutputs = new ArrayList<Output>();

    /**
     * @param task The task whose outputs are wrong.
     * @param message The description of the problem.
     * @param configuration The configuration of the task, for expanding destinations.
     */
    public IncorrectOutputsException(Task task, String message, PipelineConfig configuration)
    {
        // The configuration is kept, not used here, because destinations are only expanded when
        // the message is read, after the outputs have been added.
        super(task, message);
        this.configuration = configuration;
    }

    /**
     * Record an output for which no file exists.
     * @param output The missing output.
     */
    public void addMissingOutput(Output output)
    {
        missingOutputs.add(output);
    }

    /**
     * Record an output whose files are not those expected, for example the wrong number of them.
     * @param output The incorrect output.
     */
    public void addIncorrectOutput(Output output)
    {
        incorrectOutputs.add(output);
    }

    /**
     * The message is followed by a line for each missing and each incorrect output.
     */
    @Override
    public String getMessage()
    {
        // Missing outputs are listed before incorrect ones, one per line after the base message.
        // With no outputs added, this is just the base message.
        StringBuilder message = new StringBuilder(super.getMessage());
        for (Output output : missingOutputs)
        {
            message.append("\nMissing output \"").append(output.getName()).append("\": ");
            message.append(destinationOf(output));
        }
        for (Output output : incorrectOutputs)
        {
            message.append("\nIncorrect output \"").append(output.getName()).append("\": ");
            message.append(destinationOf(output));
        }
        return message.toString();
    }

    /**
     * Variables in the output's destination are replaced from the task's configuration.
     */
    private String destinationOf(Output output)
    {
        // Undefined variables are left out rather than failing while the message is built.
        return configuration.formatString(output.getDestination(), MissingVariableBehaviour.NOTHING);
    }
}

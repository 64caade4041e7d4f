package org.cyrelin.workflow.assembly;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.tasks.Descriptor;

/**
 * Collects the problems found while checking the configuration of a pipeline.
 * <p>
 * One instance is passed through all the checks of a pipeline, each adding the errors, warnings
 * and informational messages it finds. Once checking is done, the instance is thrown if it holds
 * any errors. Warnings and informational messages never stop a pipeline.
 * </p>
 */
public class PipelineConfigurationException extends Exception
{
    private static final long serialVersionUID = -3024871260390637817L;

    /**
     * The three lists are kept apart because only the errors decide whether the exception is
     * thrown and what getMessage reports.
     */
    private List<PipelineConfigurationError> errors = new ArrayList<>();

    private List<PipelineConfigurationError> warnings = new ArrayList<>();

    private List<PipelineConfigurationError> informational = new ArrayList<>();

    /**
     * Creates an exception holding no problems yet.
     */
    public PipelineConfigurationException()
    {
        // No detail message is passed up, since getMessage builds its text from the errors each
        // time it is called.
        super();
    }

    /**
     * Adds an error with the pipeline itself rather than with one of its tasks.
     * @param message The error message.
     */
    public void add(String message)
    {
        // Every add overload files into the errors list. Warnings and informational messages have
        // their own methods, with fewer location forms.
        errors.add(new PipelineConfigurationError(message));
    }

    /**
     * Adds an error with a task as a whole.
     * @param task The task the error was found in.
     * @param message The error message.
     */
    public void add(Task task, String message)
    {
        errors.add(new PipelineConfigurationError(task, message));
    }

    /**
     * Adds an error with an input, output or argument of a task.
     * @param task The task the error was found in.
     * @param variable The input, output or argument concerned.
     * @param message The error message.
     */
    public void add(Task task, TaskVariable variable, String message)
    {
        errors.add(new PipelineConfigurationError(task, variable, message));
    }

    /**
     * Adds an error with the descriptor of an input, output or argument of a task.
     * @param task The task the error was found in.
     * @param descriptor The descriptor concerned.
     * @param message The error message.
     */
    public void add(Task task, Descriptor descriptor, String message)
    {
        errors.add(new PipelineConfigurationError(task, descriptor, message));
    }

    /**
     * Adds a warning about a task as a whole.
     * @param task The task the warning is about.
     * @param message The warning message.
     */
    public void addWarning(Task task, String message)
    {
        warnings.add(new PipelineConfigurationError(task, message));
    }

    /**
     * Adds a warning about an input, output or argument of a task.
     * @param task The task the warning is about.
     * @param variable The input, output or argument concerned.
     * @param message The warning message.
     */
    public void addWarning(Task task, TaskVariable variable, String message)
    {
        warnings.add(new PipelineConfigurationError(task, variable, message));
    }

    /**
     * Adds an informational message about an input, output or argument of a task.
     * @param task The task the message is about.
     * @param variable The input, output or argument concerned.
     * @param message The message.
     */
    public void addInformational(Task task, TaskVariable variable, String message)
    {
        informational.add(new PipelineConfigurationError(task, variable, message));
    }

    /**
     * Get the errors found so far.
     * @return The live list of errors, never null.
     */
    public List<PipelineConfigurationError> getErrors()
    {
        // The list itself is returned, not a copy, so anything a caller adds or removes shows up
        // in getMessage.
        return errors;
    }

    /**
     * Get the warnings found so far.
     * @return The live list of warnings, never null.
     */
    public List<PipelineConfigurationError> getWarnings()
    {
        return warnings;
    }

    /**
     * Get the informational messages found so far.
     * @return The live list of informational messages, never null.
     */
    public List<PipelineConfigurationError> getInformational()
    {
        return informational;
    }

    /**
     * Get a message listing every error, one to a line.
     * @return The message.
     */
    @Override
    public String getMessage()
    {
        // The size is only a starting capacity of about 80 characters per line, counting the
        // header. For example, 3 errors reserve 320 characters, and the builder grows past that if
        // needed.
        StringBuilder text = new StringBuilder(80 * (errors.size() + 1));
        // The count picks singular or plural: 1 gives "There is 1 error", while 0 or 3 give "There
        // are 0 errors" or "There are 3 errors". Warnings and informational messages are never
        // counted.
        text.append("There ").append(errors.size() == 1 ? "is 1 error" : "are " + errors.size() + " errors")
            .append(" in the pipeline configuration.");

        for (PipelineConfigurationError error : errors)
        {
            // Each error starts on its own line after the header, using the platform line
            // separator and the error's toString with its task and variable prefix.
            text.append(System.lineSeparator()).append(error);
        }
        return text.toString();
    }
}

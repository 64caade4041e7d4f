package org.cyrelin.workflow.assembly;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.xml.sax.SAXParseException;

/**
 * Collects the problems found while loading task definitions: files that cannot be read or do
 * not match the task schema, and task descriptors that are not consistent in themselves.
 * <p>
 * Loading goes on after a problem so that all of them are reported together; the exception is
 * thrown at the end if it holds any errors. The cause of an error, if it has one, is kept as a
 * suppressed exception.
 * </p>
 */
public class TaskConfigurationException extends Exception
{
    private static final long serialVersionUID = 8841250772143965329L;

    /**
     * The list is live. Callers add to it through getErrors, and getMessage reads it as it is at
     * that moment.
     */
    private List<String> errors = new ArrayList<>();

    /**
     * Creates an exception holding no errors yet.
     */
    public TaskConfigurationException()
    {
        super();
    }

    /**
     * Adds an error that has an underlying cause, such as a file that cannot be read.
     * @param message The error message.
     * @param cause The cause of the error.
     */
    public void add(String message, Throwable cause)
    {
        // A parse error's message does not give its place, so the line is added to it.
        int line = cause instanceof SAXParseException ? ((SAXParseException) cause).getLineNumber() : -1;
        errors.add(message + ": " + (line > 0 ? "line " + line + ": " : "") + cause.getMessage());
        addSuppressed(cause);
    }

    /**
     * Adds an error in a task descriptor.
     * @param descriptor The task descriptor the error was found in.
     * @param message The error message.
     */
    public void add(TaskDescriptor descriptor, String message)
    {
        errors.add("Task \"" + descriptor.getName() + "\": " + message);
    }

    /**
     * Get the errors found so far.
     * @return The live list of error messages, never null.
     */
    public List<String> getErrors()
    {
        return errors;
    }

    /**
     * Get a message listing every error, one to a line.
     * @return The message.
     */
    @Override
    public String getMessage()
    {
        // 80 characters a line is only a starting capacity; the builder grows as needed.
        StringBuilder text = new StringBuilder(80 * (errors.size() + 1));
        // One error reads "There is 1 error in the task definitions."; three read "There are 3
        // errors ...". With none it reads "There are 0 errors".
        text.append("There ").append(errors.size() == 1 ? "is 1 error" : "are " + errors.size() + " errors")
            .append(" in the task definitions.");

        for (String error : errors)
        {
            text.append(System.lineSeparator()).append(error);
        }
        return text.toString();
    }
}

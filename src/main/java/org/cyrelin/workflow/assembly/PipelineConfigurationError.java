package org.cyrelin.workflow.assembly;

import java.io.Serializable;

import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.tasks.Descriptor;

/**
 * Used to hold one problem in the configuration of a pipeline: an error, a warning or an
 * informational message.
 * <p>
 * Problems are found while the tasks of a pipeline are checked against their task descriptors,
 * so they name the task they were found in and, optionally, the input, output or argument (or
 * its descriptor) concerned.
 * </p>
 */
public class PipelineConfigurationError implements Serializable
{
    private static final long serialVersionUID = 6520948126435561743L;

    /**
     * The name of the task the problem was found in.
     */
    private String taskName;

    /**
     * Null when the problem is not tied to a particular input, output or argument.
     */
    private String variableName;

    private String message;

    /**
     * Constructor for problems with the pipeline itself rather than with one of its tasks.
     * @param message A message describing the problem.
     */
    public PipelineConfigurationError(String message)
    {
        // The casts pick the private constructor, since a bare null pair would be ambiguous among
        // the three-argument constructors. Both names stay null, so toString yields the message
        // alone.
        this((String) null, (String) null, message);
    }

    /**
     * Constructor for problems with a task as a whole.
     * @param task The task the problem was found in.
     * @param message A message describing the problem, without any location information.
     */
    public PipelineConfigurationError(Task task, String message)
    {
        // The task must not be null, as its name is read here. The variable name is left null, so
        // no bracketed part is shown.
        this(task.getName(), null, message);
    }

    /**
     * Constructor for problems with one input, output or argument of a task.
     * @param task The task the problem was found in.
     * @param variable The input, output or argument concerned.
     * @param message A message describing the problem, without any location information.
     */
    public PipelineConfigurationError(Task task, TaskVariable variable, String message)
    {
        this(task.getName(), variable.getName(), message);
    }

    /**
     * Constructor for problems with the descriptor of an input, output or argument of a task.
     * @param task The task the problem was found in.
     * @param descriptor The descriptor concerned.
     * @param message A message describing the problem, without any location information.
     */
    public PipelineConfigurationError(Task task, Descriptor descriptor, String message)
    {
        this(task.getName(), descriptor.getName(), message);
    }

    /**
     * Either name may be null, and toString leaves out whatever part is missing.
     */
    private PipelineConfigurationError(String taskName, String variableName, String message)
    {
        this.taskName = taskName;
        this.variableName = variableName;
        this.message = message;
    }

    /**
     * Get the actual message, without any task or variable information.
     * @return The raw message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Get a message describing the problem, including the task and, if present, the variable it
     * relates to.
     * @return The full message, such as <code>align [reference]: message</code>.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder(80);

        if (taskName != null)
            text.append(taskName);

        if (variableName != null)
        {
            // The space goes in only after a task name: "align [reference]: msg", but
            // "[reference]: msg" when there is no task.
            if (taskName != null)
                text.append(' ');

            text.append('[').append(variableName).append(']');
        }

        // The separator is added only when there is a location prefix, so a pipeline-wide problem
        // reads as the bare message.
        if ((taskName != null) || (variableName != null))
            text.append(": ");

        text.append(message);
        return text.toString();
    }
}

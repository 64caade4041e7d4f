package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.tasks.TaskController;

/**
 * A condition in the {@code conditions} block of a task, deciding at run time
 * whether the task is required or optional.
 * <p>
 * When the condition holds the task becomes what {@link #getTaskBecomes()} says;
 * when it does not hold the task becomes the other. Each kind of condition gives
 * its own default for the {@code taskBecomes} attribute. The test itself is made
 * by the controller the condition creates.
 * </p>
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class TaskCondition
{
    /**
     * What the task becomes when the condition holds. {@code null} means the default
     * of the kind of condition.
     */
    @XmlAttribute
    protected ConditionBecomes taskBecomes;

    /**
     * JAXB needs a no-argument constructor to unmarshal the subclasses.
     */
    protected TaskCondition()
    {
    }

    /**
     * Create a condition with a given outcome.
     * @param taskBecomes What the task becomes when the condition holds, or
     * {@code null} for the default.
     */
    protected TaskCondition(ConditionBecomes taskBecomes)
    {
        // A null outcome is kept as is; each subclass's getTaskBecomes turns it into that kind's
        // default.
        this.taskBecomes = taskBecomes;
    }

    /**
     * Get what the task becomes when this condition holds.
     * @return The task's state when the condition holds. Never null.
     */
    public abstract ConditionBecomes getTaskBecomes();

    /**
     * Create the controller that evaluates this condition before the task runs.
     * @return A new task controller for this condition.
     */
    public abstract TaskController createController();

    /**
     * Check that this condition is complete. Problems are added to
     * {@code configurationException}.
     * @param configurationException The exception to record errors to.
     * @param task The task the condition belongs to.
     */
    void validate(PipelineConfigurationException configurationException, Task task)
    {
        // Nothing to check at this level.
    }

    /**
     * Get the name of this kind of condition as written in the XML, for messages.
     * For example, {@code WhenOnCondition} gives "whenOn".
     */
    protected String getConditionName()
    {
        // Example: "WhenOnCondition" loses the "Condition" suffix to give "WhenOn", then its first
        // letter is lowered to give "whenOn". A class name without that suffix is kept whole, with
        // only its first letter lowered.
        return StringUtils.uncapitalize(StringUtils.removeEnd(getClass().getSimpleName(), "Condition"));
    }
}

package org.cyrelin.workflow.tasks.conditions;

import org.cyrelin.workflow.MissingVariableException;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractTaskController;
import org.cyrelin.workflow.xml2.pipeline.AbstractDefinedCondition;
import org.cyrelin.workflow.xml2.pipeline.ConditionBecomes;
import org.cyrelin.workflow.xml2.pipeline.WhenNotDefinedCondition;

/**
 * Controller for the <code>whenDefined</code> and <code>whenNotDefined</code> conditions.
 * <p>
 * The condition's value is expanded with the task's configuration. The value is defined if every
 * variable it refers to is defined and the result is not empty, or it is empty and the condition
 * counts an empty value as defined. For <code>whenNotDefined</code> the condition holds when the
 * value is not defined.
 * </p>
 * <p>
 * When the condition holds the task becomes what the condition says (required or optional);
 * otherwise it becomes the other. An optional task is skipped unless another task depends on it.
 * </p>
 */
public class WhenDefinedController extends AbstractTaskController
{
    /** The condition this controller decides. */
    private final AbstractDefinedCondition condition;

    /**
     * @param condition The condition this controller decides.
     */
    public WhenDefinedController(AbstractDefinedCondition condition)
    {
        super();
        this.condition = condition;
    }

    /**
     * Decides whether the task runs.
     * @return True if the task becomes required, false if it becomes optional.
     */
    @Override
    public boolean beforeExecution(TaskMonitor taskMonitor)
    {
        PipelineConfig config = taskMonitor.getConfiguration();

        boolean defined;
        try
        {
            // Throws MissingVariableException when the value refers to an undefined variable.
            String value = config.formatString(condition.getValue());
            // With isEmptyIsDefined, any value that expands counts as defined, even one that
            // expands to an empty string.
            defined = condition.isEmptyIsDefined() || !value.isEmpty();
        }
        catch (MissingVariableException e)
        {
            // An undefined variable makes the value not defined even when an empty value would
            // count as defined.
            defined = false;
        }

        boolean holds = (condition instanceof WhenNotDefinedCondition) ? !defined : defined;
        // True when holding and becoming required agree. For example, a condition that does not
        // hold and becomes OPTIONAL gives required.
        boolean required = holds == (condition.getTaskBecomes() == ConditionBecomes.REQUIRED);

        if (!required)
        {
            // Logs the raw condition value, not its expansion.
            logger.debug("Task {} is optional as \"{}\" is {}defined.",
                         taskMonitor.getTask().getName(), condition.getValue(), defined ? "" : "not ");
        }
        return required;
    }
}

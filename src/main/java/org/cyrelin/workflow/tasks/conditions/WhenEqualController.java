package org.cyrelin.workflow.tasks.conditions;

import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractTaskController;
import org.cyrelin.workflow.xml2.pipeline.AbstractEqualCondition;
import org.cyrelin.workflow.xml2.pipeline.ConditionBecomes;
import org.cyrelin.workflow.xml2.pipeline.WhenNotEqualCondition;

/**
 * Controller for the <code>whenEqual</code> and <code>whenNotEqual</code> conditions.
 * <p>
 * Both values of the condition are expanded with the task's configuration and compared, with or
 * without regard to case as the condition says. An undefined variable in either value is
 * warned about and counts as empty. For <code>whenNotEqual</code> the condition holds when the
 * values differ.
 * </p>
 * <p>
 * When the condition holds the task becomes what the condition says (required or optional);
 * otherwise it becomes the other. An optional task is skipped unless another task depends on it.
 * </p>
 */
public class WhenEqualController extends AbstractTaskController
{
    /** The condition this controller decides. */
    private final AbstractEqualCondition condition;

    /**
     * @param condition The condition this controller decides.
     */
    public WhenEqualController(AbstractEqualCondition condition)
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

        // Uses WARNING, so an undefined variable does not throw here. A value made only of
        // undefined variables equals an empty value.
        String first = config.formatString(condition.getFirst(), MissingVariableBehaviour.WARNING);
        String second = config.formatString(condition.getSecond(), MissingVariableBehaviour.WARNING);

        // equalsIgnoreCase compares character by character and does not depend on the locale.
        boolean equal = condition.isCaseSensitive()
                ? first.equals(second)
                : first.equalsIgnoreCase(second);

        boolean holds = (condition instanceof WhenNotEqualCondition) ? !equal : equal;
        // True when holding and becoming required agree. For example, equal values under
        // whenNotEqual with OPTIONAL give required.
        boolean required = holds == (condition.getTaskBecomes() == ConditionBecomes.REQUIRED);

        if (!required)
        {
            // Logs the expanded values, so the message shows what was actually compared.
            logger.debug("Task {} is optional as \"{}\" and \"{}\" are {}equal.",
                         taskMonitor.getTask().getName(), first, second, equal ? "" : "not ");
        }
        return required;
    }
}

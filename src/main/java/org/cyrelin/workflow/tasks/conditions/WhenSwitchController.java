package org.cyrelin.workflow.tasks.conditions;

import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractTaskController;
import org.cyrelin.workflow.xml2.pipeline.ConditionBecomes;
import org.cyrelin.workflow.xml2.pipeline.SimpleTaskCondition;
import org.cyrelin.workflow.xml2.pipeline.WhenOffCondition;

/**
 * Controller for the <code>whenOn</code> and <code>whenOff</code> conditions.
 * <p>
 * The condition's value is expanded with the task's configuration. The switch is on if the result
 * is <code>true</code> in any case; anything else, including an undefined variable (which is
 * warned about), is off. For <code>whenOff</code> the condition holds when the switch is off.
 * </p>
 * <p>
 * When the condition holds the task becomes what the condition says (required or optional);
 * otherwise it becomes the other. An optional task is skipped unless another task depends on it.
 * </p>
 */
public class WhenSwitchController extends AbstractTaskController
{
    /** The condition this controller decides. */
    private final SimpleTaskCondition condition;

    /**
     * @param condition The condition this controller decides.
     */
    public WhenSwitchController(SimpleTaskCondition condition)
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

        // Variables in the value are expanded from the task's configuration. An undefined one only
        // logs a warning, so a switch that names it is treated as off.
        String value = config.formatString(condition.getValue(), MissingVariableBehaviour.WARNING);
        boolean on = Boolean.parseBoolean(value);

        boolean holds = (condition instanceof WhenOffCondition) ? !on : on;
        // Comparing the two flags covers all four cases. A holding REQUIRED condition or a failing
        // OPTIONAL one gives true, and the other two give false.
        boolean required = holds == (condition.getTaskBecomes() == ConditionBecomes.REQUIRED);

        if (!required)
        {
            // The message reports the raw switch state, so for whenOff it reads "on" while the
            // condition does not hold.
            logger.debug("Task {} is optional as \"{}\" is switched {}.",
                         taskMonitor.getTask().getName(), condition.getValue(), on ? "on" : "off");
        }
        return required;
    }
}

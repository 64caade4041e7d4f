/*
 * Decides before a task runs whether to skip it. An optional task's expression is resolved through
 * the pipeline configuration and parsed as a boolean, where true means skip. If a variable is
 * undefined, warnings are logged and the task runs.
 */
package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.MissingVariableException;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Task;

public class OptionalWhenTaskController
extends AbstractTaskController
{
	public OptionalWhenTaskController()
	{
		super();
	}

	@Override
	public boolean beforeExecution(TaskMonitor monitor)
	{
		PipelineConfig config = monitor.getConfiguration();
		Task task = monitor.getTask();
		boolean skip = false;

		if (task.mayBeOptional())
		{
			try
			{
				String value = config.formatString(task.getOptionalExpression());
				// Only a case-insensitive "true" skips the task; any other text, such as "yes" or
				// "1", lets it run.
				skip = Boolean.parseBoolean(value);
			}
			catch (MissingVariableException e)
			{
				logger.warn("Cannot resolve the optional task expression \"{}\" for task {}." +
						" The variable \"{}\" is not defined.",
						task.getOptionalExpression(), task.getName(), e.getVariableName());
				logger.warn("Since the expression cannot be resolved, the task will be allowed to run.");
			}
		}

		return ! skip;
	}
}

package org.cyrelin.workflow.tasks;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.CollectiveExecutionException;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.xml2.pipeline.ExtraVariable;
import org.cyrelin.workflow.xml2.pipeline.LoopingTask;
import org.springframework.beans.factory.ObjectFactory;

/**
 * Base for the inbuilt Java tasks that run the subtasks of a {@link LoopingTask} several times,
 * once for each iteration of the loop. Each iteration runs as its own {@link MonitorSet} with its
 * own clone of the configuration.
 * <p>
 * The monitor set factory is injected by name (<code>monitorSetFactory</code>).
 * </p>
 */
public abstract class InbuiltLoopingJavaTask extends AbstractJavaTask
{
    /** Creates a new, prototype {@link MonitorSet} for each iteration. */
    protected ObjectFactory<?> monitorSetFactory;

    /** The number of monitor sets made so far, used to name them. */
    private int monitorSetCount;

    /**
     * Sets the factory that creates a monitor set for each iteration.
     * @param monitorSetFactory The factory of {@link MonitorSet} objects.
     */
    public void setMonitorSetFactory(ObjectFactory<?> monitorSetFactory)
    {
        this.monitorSetFactory = monitorSetFactory;
    }

    /**
     * Sets the extra loop variables of the task on the configuration of one iteration. As for
     * the extra variables of tasks, those expanded later are set first, unexpanded; those to be
     * expanded immediately are then expanded against everything set so far, formatted and set.
     * @param iterationConfig The configuration of the iteration.
     */
    protected void setExtraLoopVariables(PipelineConfig iterationConfig)
    {
        // The task has to be a LoopingTask; both passes below read its extra loop variables.
        LoopingTask loop = (LoopingTask) task;

        for (ExtraVariable extra : loop.getExtraLoopVariables())
        {
            if (!extra.expandImmediately())
            {
                iterationConfig.setVariable(extra.getName(), extra.getValue());
            }
        }

        // Immediate variables are expanded in list order, so one can use another only if that one
        // is listed earlier.
        for (ExtraVariable extra : loop.getExtraLoopVariables())
        {
            if (extra.expandImmediately())
            {
                String formatted = iterationConfig.formatString(extra.getValue());
                iterationConfig.setVariable(extra.getName(), extra.formatString(formatted));
            }
        }
    }

    /**
     * Creates the monitor set that runs the subtasks of this task for one iteration.
     * @param iterationConfig The configuration of the iteration.
     * @return The monitor set, ready to run.
     * @throws ExecutionException If the monitors of the subtasks cannot be made.
     */
    protected MonitorSet createMonitorSet(PipelineConfig iterationConfig)
            throws ExecutionException
    {
        // A new prototype set for each iteration, so iterations share no monitor state.
        MonitorSet set = (MonitorSet) monitorSetFactory.getObject();
        // The count belongs to this task object and rises with every set made, giving names such
        // as "MonitorSet scan 1", "MonitorSet scan 2".
        set.setName("MonitorSet " + task.getName() + " " + (++monitorSetCount));
        set.afterCreation(iterationConfig, task);
        return set;
    }

    /**
     * Runs the monitor sets of the iterations together and waits for all of them to finish.
     * <p>
     * If the loop has an iteration limit, only that many of the sets are run, the first ones in
     * the list. If the loop is to fail when it has no iterations, being given no sets at all is a
     * failure.
     * </p>
     * @param failureMessage The message of the exception thrown if an iteration fails.
     * @param monitorSets The monitor sets, one for each iteration.
     * @throws ExecutionException If any iteration fails; its cause is the failure of the
     * iteration, or a {@link CollectiveExecutionException} if several failed. Also if the loop
     * has no iterations when that is a failure, or if the iteration limit is not a number.
     * @throws InterruptedException If interrupted while waiting for the iterations.
     */
    protected void runSubtaskMonitorSets(String failureMessage, List<MonitorSet> monitorSets)
            throws ExecutionException, InterruptedException
    {
        LoopingTask loop = (LoopingTask) task;
        // Defaults to every set. It is replaced below by the leading part of the list when the
        // limit is lower.
        List<MonitorSet> toRun = monitorSets;

        // The attribute is read from XML without the setter's trimming, so a blank limit is no
        // limit here too.
        if (StringUtils.isNotBlank(loop.getMaximumIterations()))
        {
            // Expanded first, so the limit can come from a variable. Surrounding blanks are
            // trimmed before parsing.
            String limitText = configuration.formatString(loop.getMaximumIterations()).trim();
            int limit;
            try
            {
                limit = Integer.parseInt(limitText);
            }
            catch (NumberFormatException e)
            {
                // Text that is not a number is mapped to -1, so the single check below reports
                // both non-numbers and negative values.
                limit = -1;
            }
            if (limit < 0)
            {
                throw new ConfigurationErrorException(task, "The iteration limit \"" + limitText
                                                            + "\" is not a whole number of zero or more.");
            }

            if (monitorSets.size() > limit)
            {
                logger.warn("Task {} has {} iterations but is limited to {}, so only the first {} will run.",
                            task.getName(), monitorSets.size(), limit, limit);
                // A view of the first sets only. For 5 sets and a limit of 2, sets 1 and 2 run and
                // the other three, though created, are never started.
                toRun = monitorSets.subList(0, limit);
            }
        }

        // A limit of zero is asked for explicitly, so only a loop with nothing to iterate over
        // counts as having no iterations.
        if (monitorSets.isEmpty() && loop.isFailOnNoIterations())
        {
            throw new ExecutionException(task, failureMessage + " The loop has no iterations.");
        }

        // Only sets whose run() returned are recorded, so waitFor is called only on sets that were
        // started.
        List<MonitorSet> started = new ArrayList<>(toRun.size());
        try
        {
            for (MonitorSet set : toRun)
            {
                set.run();
                started.add(set);
            }
        }
        finally
        {
            // Sets already started are waited for even if a later one could not start, so no
            // subtask is still running once this method returns.
            for (MonitorSet set : started)
            {
                set.waitFor();
            }
        }

        boolean anyFailed = false;
        List<Throwable> failures = new ArrayList<>();
        // Checked only after every started set has finished, so all failures are gathered, not
        // just the first.
        for (MonitorSet set : toRun)
        {
            if (!set.isSuccessful())
            {
                anyFailed = true;
                Throwable failure = set.getFailure();
                // A set can fail without a recorded failure. It still fails the loop but adds no
                // cause.
                if (failure != null)
                {
                    failures.add(failure);
                }
            }
        }

        if (anyFailed)
        {
            Throwable cause;
            switch (failures.size())
            {
                case 0:
                    // Every failed set lacked a recorded failure, so the exception has no cause.
                    cause = null;
                    break;
                case 1:
                    cause = failures.get(0);
                    break;
                default:
                    cause = new CollectiveExecutionException(task, failureMessage, failures);
                    break;
            }
            throw new ExecutionException(task, failureMessage, cause);
        }
    }

    /**
     * Tells whether any of the iterations did some work, as opposed to finding all their
     * outputs already present.
     * @param monitorSets The monitor sets of the iterations.
     * @return True if any monitor in any of the sets did some work.
     */
    protected boolean haveAnySubtasksDoneWork(List<MonitorSet> monitorSets)
    {
        boolean doneAnything = false;
        for (MonitorSet set : monitorSets)
        {
            // Short-circuits: once one set has done work, hasDoneAnyWork is not called on the
            // rest.
            doneAnything = doneAnything || set.hasDoneAnyWork();
        }
        return doneAnything;
    }
}

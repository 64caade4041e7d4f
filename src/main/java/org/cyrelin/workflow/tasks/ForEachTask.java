package org.cyrelin.workflow.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyrelin.common.comparators.numericname.NumericalFileComparator;
import org.cyrelin.workflow.MissingVariableException;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExpressionExpansionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.ForEach;
import org.cyrelin.workflow.xml2.pipeline.ForEachVariableSpec;
import org.cyrelin.workflow.xml2.pipeline.Input;

/**
 * Task that runs its subtasks once for each file matching the loop input of a {@link ForEach}.
 * <p>
 * The file name part of the loop input's value (after the last '/') becomes a regular
 * expression, in which each variable with a specification is replaced by its pattern in a
 * capture group (see {@link ForEach#createPattern(PipelineConfig)}). The directory part is
 * expanded with the configuration, and every file or directory in that directory whose name
 * matches the expression is an iteration. Each iteration's configuration has the specified
 * variables set to the text their groups matched, so the subtasks can use them, for example in
 * an input with the same value as the loop input.
 * </p>
 */
public class ForEachTask extends InbuiltLoopingJavaTask
{
    /**
     * {@inheritDoc}
     * <p>Finds the files matching the loop input, in numerical order of their names, and starts
     * a subtask set for each of them. The files found become the task's loop input.</p>
     */
    @Override
    public void execute(TaskMonitor taskMonitor)
            throws Throwable
    {
        ForEach forEachTask = (ForEach) task;

        Input loopInput = forEachTask.findLoopInput();
        // Only the first acquired definition of the loop input supplies the value looped over.
        String loopValue = loopInput.getAcquiredDefinitions().get(0).getValue();

        // Variables with a specification can only be used in the file name part, so the
        // directory part is expanded as it is.
        int lastSep = loopValue.lastIndexOf('/');
        File directory;
        try
        {
            // lastSep + 1 keeps the trailing '/'. For "data/{run}.txt" the directory is "data/"
            // and the file name part is "{run}.txt". With no '/', the working directory is
            // searched.
            directory = lastSep >= 0
                        ? new File(configuration.formatString(loopValue.substring(0, lastSep + 1)))
                        : new File(System.getProperty("user.dir"));
        }
        catch (MissingVariableException e)
        {
            // Rethrown as an expansion error that names the loop input and the missing variable.
            throw new ExpressionExpansionException(task, loopInput,
                                                   "The directory of the loop input \"" + loopInput.getName()
                                                   + "\" cannot be expanded due to an undefined variable \""
                                                   + e.getVariableName() + "\".", e);
        }

        // The group numbers are kept on the specifications, which all iterations of an enclosing
        // loop share, so they are read while holding the same lock as createPattern.
        Pattern pattern;
        Map<String,Integer> groups = new HashMap<>();
        synchronized (forEachTask)
        {
            for (ForEachVariableSpec spec : forEachTask.getVariableSpecifications())
            {
                // Cleared first so that groups left by an earlier call of createPattern are not
                // taken for this one. Only specifications used in the new pattern get a group
                // back.
                spec.setGroup(null);
            }

            pattern = forEachTask.createPattern(configuration);

            for (ForEachVariableSpec spec : forEachTask.getVariableSpecifications())
            {
                if (spec.getGroup() != null)
                {
                    groups.put(spec.getName(), spec.getGroup());
                }
            }
        }

        List<File> matchingFiles = new ArrayList<>();
        // listFiles returns null, not an empty array, when the directory cannot be listed. That
        // case gives no iterations instead of failing here.
        File[] candidates = directory.getAbsoluteFile().listFiles();
        if (candidates == null)
        {
            logger.warn("Task {} cannot list the directory {} of its loop input \"{}\", so it has no files to loop over.",
                        task.getName(), directory.getAbsolutePath(), loopInput.getName());
        }
        else
        {
            // Fixes the order of both the iterations and the loop input set below.
            Arrays.sort(candidates, NumericalFileComparator.INSTANCE);
            for (File candidate : candidates)
            {
                // matches() requires the whole name to match, not just a part of it.
                if (pattern.matcher(candidate.getName()).matches())
                {
                    matchingFiles.add(candidate);
                }
            }
        }

        logger.debug("Task {} found {} files matching {} in {}.",
                     task.getName(), matchingFiles.size(), pattern.pattern(), directory.getAbsolutePath());

        // Set even when no file matched, so the loop input always shows what was found.
        taskMonitor.setInput(loopInput.getName(), matchingFiles.toArray(new File[matchingFiles.size()]));

        List<MonitorSet> monitorSets = new ArrayList<>();
        for (File file : matchingFiles)
        {
            Matcher matcher = pattern.matcher(file.getName());
            // Matched once already while listing, so this cannot fail.
            matcher.matches();

            // Each file gets its own clone, so the variables of one iteration never reach another.
            PipelineConfig iterationConfig = configuration.clone();
            for (Map.Entry<String,Integer> group : groups.entrySet())
            {
                // A group that took no part in the match gives null for its variable.
                iterationConfig.setVariable(group.getKey(), matcher.group(group.getValue()));
            }

            // Applied after the loop's own variables have been set.
            setExtraLoopVariables(iterationConfig);

            monitorSets.add(createMonitorSet(iterationConfig));
        }

        // Subtasks start only once a set has been made for every file.
        runSubtaskMonitorSets("Task " + taskMonitor.getName() + " failed:", monitorSets);

        taskMonitor.setAnyWorkDone(haveAnySubtasksDoneWork(monitorSets));
    }
}

package org.cyrelin.workflow.tracking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * The record of how one task descriptor was used in a pipeline run: every task of the
 * pipeline that is of the descriptor's type, and every task monitor that ran one of them.
 * <p>
 * Version extractors use it to expand version expressions with the configuration of each
 * monitor, or with a fallback configuration for the tasks that never ran.
 * </p>
 */
public class TaskDescriptorUsage
{
    /**
     * The task descriptor this record is for.
     */
    protected final TaskDescriptor descriptor;

    /**
     * The monitors that ran for each task, keyed on the task. A task that has not been
     * run has an empty collection.
     */
    private final Map<Task, Collection<TaskMonitor>> taskMap = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param descriptor The task descriptor whose use is recorded.
     */
    public TaskDescriptorUsage(TaskDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Get the task descriptor this record is for.
     *
     * @return The task descriptor.
     */
    public TaskDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Record a task that uses the descriptor. Registering a task again does nothing.
     *
     * @param task The task.
     */
    public synchronized void registerTask(Task task)
    {
        // An already recorded task keeps its list, so monitors filed under it are not lost when
        // the task is registered again.
        if (!taskMap.containsKey(task))
        {
            // A list rather than a set: a monitor registered twice is listed twice.
            taskMap.put(task, new ArrayList<TaskMonitor>());
        }
    }

    /**
     * Record a monitor that ran a task using the descriptor. It is filed under the
     * monitor's task, which is recorded too if it was not already.
     *
     * @param monitor The task monitor.
     */
    public synchronized void registerMonitor(TaskMonitor monitor)
    {
        // registerTask re-enters this object's lock, so both steps are one atomic action and the
        // get below never returns null.
        registerTask(monitor.getTask());
        taskMap.get(monitor.getTask()).add(monitor);
    }

    /**
     * Get the tasks using the descriptor, each with the monitors that ran it.
     *
     * @return An unmodifiable view of the map of tasks to their monitors.
     */
    public Map<Task, Collection<TaskMonitor>> getTaskMap()
    {
        // Only the outer map is read-only and in registration order; the monitor collections
        // inside are the live lists.
        return Collections.unmodifiableMap(taskMap);
    }
}

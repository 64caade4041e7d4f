package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The tasks a task must wait for before it can run. They are named in the task's
 * {@code depends} block and must be at the same level as the task (in the same
 * pipeline or the same subtasks block):
 * <pre>
 * &lt;depends&gt;
 *   &lt;task&gt;align&lt;/task&gt;
 *   &lt;task&gt;index&lt;/task&gt;
 * &lt;/depends&gt;
 * </pre>
 * <p>
 * The names are resolved to the tasks themselves by {@link #wireDependencies(Map)}.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dependencies")
public class Dependencies
{
    /**
     * Each task element holds one name, whitespace-collapsed and typed as an XML Name. Null when
     * there are no task elements.
     */
    @XmlElement(name = "task")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected List<String> taskNames;

    /**
     * The task these dependencies belong to.
     */
    @XmlTransient
    protected Task owner;

    /**
     * The tasks named, once resolved.
     */
    @XmlTransient
    protected List<Task> precedingTasks;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type. The owner is
     * set when the enclosing task has been read.
     */
    public Dependencies()
    {
    }

    /**
     * Create the dependencies of a task on the given tasks.
     * @param owner The task that depends on the others.
     * @param dependsOn The tasks that must run first.
     */
    public Dependencies(Task owner, Task... dependsOn)
    {
        this.owner = owner;
        // Filled here, so dependencies built in code count as resolved without a call to
        // wireDependencies().
        this.precedingTasks = new ArrayList<>(dependsOn.length);
        // Without any task the names stay unset, so no empty depends block is written.
        if (dependsOn.length > 0)
        {
            this.taskNames = new ArrayList<>(dependsOn.length);
            for (Task t : dependsOn)
            {
                // The names are kept beside the tasks, so the object marshals to the same task
                // elements it would be read from.
                taskNames.add(t.getName());
                precedingTasks.add(t);
            }
        }
    }

    /**
     * JAXB calls this after unmarshalling, with the task holding the {@code depends} block.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent)
    {
        // Only a Task parent sets the owner. Under any other parent it stays null, and the error
        // message then starts "A task".
        if (parent instanceof Task)
        {
            owner = (Task) parent;
        }
    }

    /**
     * Get the names of the tasks depended on.
     * @return An unmodifiable collection of task names, in declaration order.
     */
    public Collection<String> getTaskNames()
    {
        if (taskNames == null)
        {
            // An empty list rather than null, so callers can loop without a check.
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(taskNames);
    }

    /**
     * Get the tasks depended on.
     * @return The preceding tasks that have been resolved, in declaration order.
     * Empty if there are none or the names have not been resolved yet.
     */
    public List<Task> getPrecedingTasks()
    {
        if (precedingTasks == null)
        {
            return Collections.emptyList();
        }
        // A read-only view. The list changes only through the constructor or wireDependencies().
        return Collections.unmodifiableList(precedingTasks);
    }

    /**
     * Get the task depended on that has the given name.
     * @param name The task name.
     * @return The preceding task, or {@code null} if this task does not depend on a
     * task of that name.
     */
    public Task getPrecedentTask(String name)
    {
        for (Task t : getPrecedingTasks())
        {
            // At most one task can match, because wireDependencies() keeps each task once.
            if (t.getName().equals(name))
            {
                return t;
            }
        }
        return null;
    }

    /**
     * Resolve the names of the tasks depended on to the tasks themselves. Every name
     * that can be found is resolved, even when another cannot be.
     * @param tasks The tasks at the same level as the owner, by name.
     * @throws NoSuchElementException If a name is not in {@code tasks}. The message
     * names every missing task.
     */
    public void wireDependencies(Map<String, Task> tasks)
    {
        // A name listed twice maps to the same Task, which contains() finds, so each task is kept
        // once, in order of first appearance.
        List<Task> resolved = new ArrayList<>();
        List<String> missing = new ArrayList<>();

        // With no names, precedingTasks becomes an empty list and nothing is thrown.
        for (String name : getTaskNames())
        {
            // The lookup is by exact name. Names were whitespace-collapsed when read, so the map
            // keys must be in the same form.
            Task t = tasks.get(name);
            if (t == null)
            {
                missing.add(name);
            }
            else if (!resolved.contains(t))
            {
                resolved.add(t);
            }
        }

        // Assigned before the missing names are reported, so the tasks that were found stay wired
        // even when this throws.
        precedingTasks = resolved;

        if (!missing.isEmpty())
        {
            // The owner is null when the object was read under a parent that is not a Task.
            String ownerName = owner == null ? "A task" : "Task \"" + owner.getName() + "\"";
            // For example: Task "sort" depends on tasks that do not exist: align, index.
            throw new NoSuchElementException(ownerName + " depends on "
                    + (missing.size() == 1 ? "a task that does not exist: " : "tasks that do not exist: ")
                    + String.join(", ", missing) + ".");
        }
    }
}

package org.cyrelin.workflow.xml2.pipeline;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The ordered list of tasks of a pipeline ({@code tasks}) or of a task
 * ({@code subtasks}). Each kind of task has its own element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subtasks")
public class Subtasks
{
    /**
     * Each child element name selects the class to unmarshal into. Kinds may be mixed, and the
     * list keeps document order.
     */
    @XmlElements({
        // The element name alone picks the class, and every class listed must be a Task for the
        // list to hold it.
        @XmlElement(name = "task",              type = Task.class),
        @XmlElement(name = "foreach",           type = ForEach.class),
        @XmlElement(name = "innerPipeline",     type = InnerPipeline.class),
        @XmlElement(name = "tableLoop",         type = TableLoop.class),
        @XmlElement(name = "specialisationSet", type = SpecialisationSet.class)
    })
    protected List<Task> tasks;

    /**
     * Create an empty list of tasks.
     */
    public Subtasks()
    {
    }

    /**
     * JAXB calls this after unmarshalling, with the pipeline or task that holds the list.
     * Each task is given its parent task (none for the tasks of a pipeline) and the
     * names in its {@code depends} block are resolved against the other tasks of the list.
     * A name that cannot be resolved is left out here; wiring the dependencies again with
     * {@link Dependencies#wireDependencies(Map)} reports it.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent)
    {
        // For a pipeline the parent is not a Task, so its top-level tasks get a null parent.
        Task parentTask = parent instanceof Task ? (Task) parent : null;

        // Only the tasks of this list go in, so depends names are resolved among siblings only.
        Map<String, Task> byName = new HashMap<>();
        for (Task t : getTasks())
        {
            t.setParentTask(parentTask);
            // With duplicate names, the first in document order wins and the later ones cannot be
            // found by name.
            byName.putIfAbsent(t.getName(), t);
        }

        // This is a second pass, run once the map is complete, so a task may depend on a sibling
        // declared after it.
        for (Task t : getTasks())
        {
            // The field is read directly so a task without a depends block does not get an
            // empty one.
            if (t.dependencies != null)
            {
                // An unknown name must not abort unmarshalling. It is reported when the
                // dependencies are wired again.
                try
                {
                    t.dependencies.wireDependencies(byName);
                }
                catch (NoSuchElementException e)
                {
                    // The names that could be found have been wired all the same.
                }
            }
        }
    }

    /**
     * Get the tasks.
     * @return The live list of tasks, in declaration order. Never null.
     */
    public List<Task> getTasks()
    {
        if (tasks == null)
        {
            // A LinkedList keeps insertion order cheaply, but get(i) on it walks the list.
            tasks = new LinkedList<>();
        }
        return tasks;
    }

    /**
     * Get a stream over the tasks.
     * @return A sequential stream of the tasks in declaration order.
     */
    public Stream<Task> stream()
    {
        return getTasks().stream();
    }
}

package org.cyrelin.workflow.xml2.pipeline;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Something that holds an ordered group of tasks and the clean up rules to
 * apply once they have run: the pipeline itself, or a task with subtasks.
 */
public interface TaskContainer
{
    /**
     * Get the name of this container.
     * @return The pipeline or task name.
     */
    String getName();

    /**
     * Get the tasks held directly in this container.
     * @return The list of tasks, in the order they were declared. Never null.
     */
    List<Task> getTasks();

    /**
     * Get the task with the given name from the tasks held directly in this container.
     * @param name The name of the task.
     * @return The first task with the given name.
     * @throws NoSuchElementException If there is no such task.
     */
    Task getTask(String name);

    /**
     * Get the clean up rules of this container.
     * @return The clean ups, possibly empty but never null.
     */
    List<CleanUp> getCleanUps();
}

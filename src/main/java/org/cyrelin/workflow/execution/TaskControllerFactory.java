package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.tasks.OptionalWhenTaskController;
import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskCondition;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Creates the controller for a task, as the task's definition in the pipeline asks for it.
 * Every call gives a new controller, so no two monitors share one.
 * <p>
 * The choices are, in order of precedence:
 * <ol>
 * <li>a controller bean ({@code controllerBean}), fetched from the Spring context (it must be a
 * prototype bean);</li>
 * <li>a controller class ({@code controllerClass}), created and autowired through the Spring
 * context;</li>
 * <li>the task's conditions, each giving its own controller; the task runs only if every one of
 * them lets it run;</li>
 * <li>the deprecated {@code optionalWhen} expression, if it has not been turned into a condition;</li>
 * <li>otherwise there is no controller.</li>
 * </ol>
 */
public class TaskControllerFactory implements ApplicationContextAware
{
    /**
     * Must be set before createControllerForTask() is asked for a bean or class controller; both
     * of those paths use it directly.
     */
    protected ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /**
     * Create a new controller for the given task.
     * @param task The task to create a controller for.
     * @return The controller, or null if the task does not have one.
     * @throws ExecutionException If the controller bean or class named by the task cannot be created.
     */
    public TaskController createControllerForTask(Task task)
        throws ExecutionException
    {
        if (task.getControllerBean() != null)
        {
            try
            {
                // BeansException covers both a missing bean and a bean that is not a
                // TaskController.
                return applicationContext.getBean(task.getControllerBean(), TaskController.class);
            }
            catch (BeansException e)
            {
                throw new ConfigurationErrorException(task, "Cannot create the controller bean \""
                    + task.getControllerBean() + "\" for task " + task.getName() + ".", e);
            }
        }

        if (task.getControllerClass() != null)
        {
            try
            {
                // asSubclass throws ClassCastException when the named class does not implement
                // TaskController.
                Class<? extends TaskController> controllerType =
                    Class.forName(task.getControllerClass()).asSubclass(TaskController.class);
                // createBean builds a new, autowired instance on every call.
                return applicationContext.getAutowireCapableBeanFactory().createBean(controllerType);
            }
            catch (ClassNotFoundException | ClassCastException | BeansException e)
            {
                throw new ConfigurationErrorException(task, "Cannot create a controller of class \""
                    + task.getControllerClass() + "\" for task " + task.getName() + ".", e);
            }
        }

        if (task.hasConditions())
        {
            List<TaskController> controllers = new ArrayList<TaskController>();
            for (TaskCondition condition : task.getConditions())
            {
                // Controllers are kept in the order the conditions are declared, which is also the
                // order they are called in.
                controllers.add(condition.createController());
            }
            // A single condition gets its controller back directly, without the joining wrapper.
            return controllers.size() == 1 ? controllers.get(0) : new ConditionsController(controllers);
        }

        // Loading normally turns optionalWhen into a condition; this covers a task that has not
        // been through that check.
        if (task.mayBeOptional())
        {
            return new OptionalWhenTaskController();
        }

        // Callers treat null as having no controller; TaskMonitor checks for it before each hook.
        return null;
    }

    /**
     * Joins the controllers of several conditions. Each step is passed to every controller in
     * turn, and the task runs only if all of them let it.
     */
    private static class ConditionsController implements TaskController
    {
        private final List<TaskController> controllers;

        ConditionsController(List<TaskController> controllers)
        {
            // The list built by createControllerForTask() is kept as it is, and no other code
            // holds it.
            this.controllers = controllers;
        }

        @Override
        public void completeConfiguration(TaskMonitor taskMonitor)
        {
            for (TaskController controller : controllers)
            {
                // Called in list order; an exception from one controller stops the rest.
                controller.completeConfiguration(taskMonitor);
            }
        }

        @Override
        public boolean beforeExecution(TaskMonitor taskMonitor)
            throws Throwable
        {
            boolean proceed = true;
            for (TaskController controller : controllers)
            {
                // The call comes before the && so that every controller is still asked after one
                // has said no. Swapping the operands would skip the rest.
                proceed = controller.beforeExecution(taskMonitor) && proceed;
            }
            return proceed;
        }

        @Override
        public boolean beforeTaskExecution(TaskMonitor taskMonitor)
            throws Throwable
        {
            boolean proceed = true;
            for (TaskController controller : controllers)
            {
                // Same ordering as beforeExecution(): every controller runs, and any single false
                // stops the task.
                proceed = controller.beforeTaskExecution(taskMonitor) && proceed;
            }
            return proceed;
        }

        @Override
        public void afterExecution(TaskMonitor taskMonitor)
        {
            for (TaskController controller : controllers)
            {
                controller.afterExecution(taskMonitor);
            }
        }
    }
}

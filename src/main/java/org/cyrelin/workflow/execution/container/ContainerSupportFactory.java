package org.cyrelin.workflow.execution.container;

import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Container;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Where task running using a container is implemented using spring,
 * executing the right container system is quite tricky. Here a factory
 * is used to start the right integration based on what the task
 * monitor is operating on.
 *
 */
public class ContainerSupportFactory implements ApplicationContextAware
{
    /**
     * These names must match the bean names registered in the Spring context.
     */
    static final String NO_CONTAINER_SUPPORT_NAME = "noContainerSupport";
    static final String DOCKER_SUPPORT_NAME = "dockerContainerSupport";
    static final String SINGULARITY_SUPPORT_NAME = "singularityContainerSupport";

    protected ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /**
     * The beans are fetched per task and setupFor stores the monitor on them, so they need to be
     * prototype-scoped to avoid tasks sharing state.
     */
    public ContainerSupport forTaskMonitor(ExternalTaskMonitor.Internals monitor)
    {
        Task task = monitor.getTask();
        Container container = task.getContainer();

        String beanName;
        if (container == null)
        {
            beanName = NO_CONTAINER_SUPPORT_NAME;
        }
        else
        {
            switch (container.getSystem())
            {
                case DOCKER:
                    beanName = DOCKER_SUPPORT_NAME;
                    break;
                case SINGULARITY:
                    beanName = SINGULARITY_SUPPORT_NAME;
                    break;
                default:
                    // Reached only when a container system is added to the enum without a bean to
                    // support it.
                    throw new AssertionError("No support for the container system " + container.getSystem());
            }
        }

        ContainerSupport support = applicationContext
                .getBean(beanName, ContainerSupport.class);
        support.setupFor(monitor, container);
        return support;
    }
}

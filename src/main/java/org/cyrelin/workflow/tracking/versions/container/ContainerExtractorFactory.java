/*
 * Picks the extractor bean that matches a task's container system from the Spring application
 * context and prepares it for that task. A null task, or a task without a container, gets the
 * no-container extractor; Docker and Singularity each get their own bean, and any other system
 * raises an AssertionError. Spring must have set the application context before forTask is called.
 */
package org.cyrelin.workflow.tracking.versions.container;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Container;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ContainerExtractorFactory implements ApplicationContextAware
{
    static final String NO_CONTAINER_EXTRACTOR_NAME    = "noContainerVersionExtractor";
    static final String DOCKER_EXTRACTOR_NAME          = "dockerVersionExtractor";
    static final String SINGULARITY_EXTRACTOR_NAME     = "singularityVersionExtractor";

    protected ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public ContainerExtractor forTask(Task task, PipelineConfig config)
    {
        // A null task still selects the no-container bean, but setupFor then rejects it with
        // IllegalArgumentException.
        Container container = task == null ? null : task.getContainer();

        String beanName;
        if (container == null)
            beanName = NO_CONTAINER_EXTRACTOR_NAME;
        else switch (container.getSystem())
        {
            case DOCKER:
                beanName = DOCKER_EXTRACTOR_NAME;
                break;

            case SINGULARITY:
                beanName = SINGULARITY_EXTRACTOR_NAME;
                break;

            default:
                throw new AssertionError("No support for the container system " + container.getSystem());
        }
        ContainerExtractor extractor = applicationContext.getBean(beanName, ContainerExtractor.class);

        extractor.setupFor(task, config);

        return extractor;
    }
}

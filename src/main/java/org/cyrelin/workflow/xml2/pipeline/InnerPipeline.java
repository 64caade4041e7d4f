package org.cyrelin.workflow.xml2.pipeline;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Task configuration for an inner pipeline. This runs an entire pipeline contained in a separate configuration file
 * as a single task, which may in turn by a node on an outer pipeline.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "innerPipeline")
public class InnerPipeline extends Task
{
    @XmlElement(name = "configuration")
    protected String configuration;

    /**
     * Temporary storage for inner pipeline configurations as they get read from the resource defined in
     * {@link #configuration}, keyed by resource.
     */
    @XmlTransient
    protected Map<URI,Pipeline> validatedPipelines;
    /**
     * Resource URIs whose inner pipeline failed configuration, keyed the same way as
     * validatedPipelines. Both maps are transient, so neither is written to or read from XML.
     */
    @XmlTransient
    protected Map<URI,PipelineConfigurationException> pipelinesInError;
    
    public InnerPipeline() {}
    
    public InnerPipeline(String name, String type, Task ... dependsOn) { super(name, type, dependsOn); }
    public InnerPipeline(String name, TaskDescriptor desc, Task ... dependsOn) { super(name, desc, dependsOn); }
    
    public String getConfiguration() {
        return configuration;
    }
    
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Inner pipelines always run unless explicitly configured otherwise.
     * @return The configured run always flag, or {@code true} if it is unset.
     * @see org.cyrelin.workflow.xml2.pipeline.Task#isRunAlways()
     */
    @Override
    public boolean isRunAlways() {
        // A null flag means run always. Only an explicit false turns it off.
        return runAlways == null ? true : runAlways.booleanValue();
    }
    
    /**
     * Inner pipelines have a task type not a descriptor name, so they implement this method to ensure the
     * generic type check isn't performed.
     * @return {@code false}.
     * @see org.cyrelin.workflow.xml2.pipeline.Task#isTypeRequired()
     */
    @Override
    public boolean isTypeRequired() {
        return false;
    }

    /**
     * Default task descriptors for inner pipelines always use the inbuilt program type.
     * @return A new task descriptor with the inbuilt program type, named after this task.
     * @see org.cyrelin.workflow.xml2.pipeline.Task#makeDefaultTaskDescriptor()
     */
    @Override
    public TaskDescriptor makeDefaultTaskDescriptor() {
        // The descriptor name is the task name plus a suffix, e.g. "align" gives
        // "alignDefaultDescriptor". A null name gives "nullDefaultDescriptor".
        return new TaskDescriptor(name + "DefaultDescriptor", ProgramType.INBUILT);
    }


    /**
     * @return the validatedPipelines
     */
    public Map<URI, Pipeline> getValidatedPipelines() {
        // Created on first use. The same map is returned on every call, so callers share and
        // modify its entries.
        if (validatedPipelines == null) {
            validatedPipelines = new HashMap<>();
        }
        return validatedPipelines;
    }


    public Map<URI, PipelineConfigurationException> getPipelinesInError() {
        if (pipelinesInError == null) {
            pipelinesInError = new HashMap<>();
        }
        return pipelinesInError;
    }

    @Override
    public void checkAdditionalConfiguration(PipelineConfigurationException configurationException,
                                             ConfigurableApplicationContext applicationContext)
    {
        // A blank value covers null, empty and whitespace-only text. Only presence is checked
        // here, not whether the resource exists or parses.
        if (StringUtils.isBlank(configuration)) {
            configurationException.add(this, "Inner pipeline configuration is unset.");
        }
     }
}

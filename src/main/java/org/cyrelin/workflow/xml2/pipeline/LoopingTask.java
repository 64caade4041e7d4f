package org.cyrelin.workflow.xml2.pipeline;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base for tasks that repeat. It holds extra variables for each iteration, an optional iteration
 * limit and whether zero iterations is a failure.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loopingTask", propOrder = { "extraLoopVariables" })
public abstract class LoopingTask extends Task {

    @XmlElement(name = "extraLoopVariables")
    protected ExtraVariables extraLoopVariables;
    
    // JAXB sets this field directly, so values read from XML bypass the setter's trimming and
    // blank-to-null rule.
    @XmlAttribute(name = "limitIterations", required = false)
    protected String maximumIterations;
    
    @XmlAttribute(name = "failOnNoIterations", required = false)
    protected Boolean failOnNoIterations;

    protected LoopingTask() {
        super();
    }

    protected LoopingTask(String name, String type, Task... dependsOn) {
        super(name, type, dependsOn);
    }

    protected LoopingTask(String name, TaskDescriptor desc, Task... dependsOn) {
        super(name, desc, dependsOn);
    }
    
    
    /**
     * Extra variables to make available within an iteration of the loop.
     */
    public ExtraVariables getExtraLoopVariables() {
        if (extraLoopVariables == null) {
            extraLoopVariables = new ExtraVariables();
        }
        return extraLoopVariables;
    }
    
    /**
     * Get the optional limit of the number of loop iterations for this loop.
     * @return The maximum number of iterations, if set; {@code null} if there is no limit.
     */
    public String getMaximumIterations() {
        return maximumIterations;
    }

    /**
     * Set the optional maximum number of iterations for this loop. Blank values are ignored and the maximum
     * iterations is set to {@code null}.
     * @param maximumIterations The maximum number of iterations allowed; no more will be executed.
     */
    public void setMaximumIterations(String maximumIterations) {
        this.maximumIterations = StringUtils.trimToNull(maximumIterations);
    }


    /**
     * Should having no iterances of this loop be considered a failure?
     * @return <code>true</code> if running this loop with no iterations should be a failure; <code>false</code>
     *  if it should not. The default is not to consider it a failure.
     */
    public boolean isFailOnNoIterations() {
        // An unset (null) flag means zero iterations is not a failure.
        return failOnNoIterations == null ? false : failOnNoIterations.booleanValue();
    }

    /**
     * Set whether this loop should fail if it runs with no iterations.
     * @param failOnNoIterations {@code true} if this is to be treated as a failure; {@code false} otherwise
     *  (the default). If {@code null} is passed, the fail status is reset to the default.
     */
    public void setFailOnNoIterations(Boolean failOnNoIterations) {
        this.failOnNoIterations = failOnNoIterations;
    }
    
    
    @Override
    protected void checkVariables(PipelineConfigurationException configurationException, ConfigurableApplicationContext applicationContext)
    {
        // The base checks run first, so their errors are reported before duplicate-name errors.
        super.checkVariables(configurationException, applicationContext);
        Set<String> knownVariables = new HashSet<>();
        // Records names already reported, so a name appearing three times gives one error, not
        // two.
        Set<String> reportedVariables = new HashSet<>();
        
        // A missing or empty block has nothing to check. The field is read directly so the getter
        // does not create an empty block.
        if (extraLoopVariables != null && !extraLoopVariables.isEmpty())
        {
            for (ExtraVariable var : extraLoopVariables)
            {
                String name = var.getName();
                if (knownVariables.contains(name))
                {
                    if (!reportedVariables.contains(name))
                    {
                        configurationException.add(this, "The variable \"" + name + "\" in the loop variables block appears more than once.");
                        reportedVariables.add(name);
                    }
                }
                knownVariables.add(name);
            }
        }
    }

}

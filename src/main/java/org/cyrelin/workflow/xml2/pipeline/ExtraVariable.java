package org.cyrelin.workflow.xml2.pipeline;

import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.springframework.context.ApplicationContext;

/**
 * Definition of an extra variable client to be used in the job.
 * This has a pipeline-configuration-style name and some string
 * that is expanded using PipelineConfig variables to its value.
 */
public interface ExtraVariable
{
    /**
     * ExtraVariables.remove calls equals on this name, so it must not be null for removal to work.
     */
    public String getName();

    /**
     * The raw value string, before variable expansion and before formatString is applied.
     */
    public String getValue();
    
    /**
     * This method applies formatting to the computed value, for example
     * to add quotes around a value.
     * @param formattedValue the value to format.
     * @return the formatted value.
     */
    public String formatString(String formattedValue);
    
    /**
     * A method to determine whether formatString() should be performed on the raw
     * extra variable value as it is generated, rather than later in the flow.
     * 
     * @return true if the value should be formatted immediately.
     */
    public boolean expandImmediately();
    
    /**
     * Does nothing by default. Implementations override it only when they have something to check
     * or prepare for the given task.
     */
    public default void checkAndSetup(ApplicationContext context,
                                                         Task task,
                                                         PipelineConfigurationException exception)
    {
    }
}

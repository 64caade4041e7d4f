package org.cyrelin.workflow.execution;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.pipeline.Output;

/**
 * Checks outputs when each output is written once per active specialisation, so expected file
 * counts are scaled by the number of active specialisations.
 */
public class SpecialisationSetTaskMonitorDelegate
extends StandardTaskMonitorDelegate
{
    /**
     * Counted once at construction; later changes to which specialisations are active are not
     * seen.
     */
    protected int activeSpecialisations;
    
    public SpecialisationSetTaskMonitorDelegate(TaskMonitor monitor)
    {
        super(monitor);
        
        MetaData metaData = monitor.getConfiguration().getMetaData();
        for(Specialisation s : metaData.getSpecialisations())
            if (s.isActive())
                ++activeSpecialisations;
    }

    /**
     * Only outputs that are both checked and required count. The output map must hold an array for
     * each of them, or the length read fails.
     */
    public boolean outputsPresent(Map<String, File[]> outputs)
    {
        boolean present = true;
        
        for(Output output : task.getOutputs())
        {
            if (task.shouldCheckOutput(output.getName()) && output.getDescriptor().isRequired())
            {
                File[] outFiles = outputs.get(output.getName());
                
                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    // There should be one output for each active specialisation.
                    present = present && (outFiles.length == activeSpecialisations);
                    break;
                
                case MULTIPLE:
                    if (output.getExpectedNumber() == null)
                    {
                        // We've got no expected number of outputs, so the most we can check is
                        // that there are as many as specialisations.
                        present = present && (outFiles.length == activeSpecialisations);
                    }
                    else
                    {
                        // Check that there are the expected number of outputs.
                        present = present && (outFiles.length == output.getExpectedNumber() * activeSpecialisations);
                    }
                    break;
                }
            }
        }
        
        return present;
    }

    /**
     * Gives the outputs that presence checking would reject, using the same count rules as
     * outputsPresent.
     */
    public List<Output> getMissingOutputs(Map<String, File[]> outputs)
    {
        List<Output> missing = new ArrayList<Output>(task.getOutputs().size());
        
        for(Output output : task.getOutputs())
        {
            if (task.shouldCheckOutput(output.getName()) && output.getDescriptor().isRequired())
            {
                File[] outFiles = outputs.get(output.getName());
                assert outFiles != null : "Missing File array for output " + output.getName();
                
                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    // There should be one output for each active specialisation.
                    if (outFiles.length != activeSpecialisations)
                        missing.add(output);
                    break;
                
                case MULTIPLE:
                    if (output.getExpectedNumber() == null)
                    {
                        // We've got no expected number of outputs, so the most we can check is
                        // that there are as many as specialisations.
                        if (outFiles.length != activeSpecialisations)
                            missing.add(output);
                    }
                    else
                    {
                        // Check that there are the expected number of outputs.
                        if (outFiles.length != output.getExpectedNumber() * activeSpecialisations)
                            missing.add(output);
                    }
                    break;
                }
            }
        }
        
        return missing;
    }
}

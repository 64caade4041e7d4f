package org.cyrelin.workflow.execution;

import java.io.File;
import java.util.Map;

import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;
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
        
        // The active specialisations of the set the task loops over; none if there is no such set.
        SpecialisationSet set = monitor.getConfiguration().getCurrentMetaDefinition().getSpecialisationSet(
            ((org.cyrelin.workflow.xml2.pipeline.SpecialisationSet) task).getSetIdentifier());
        if (set != null)
            for(Specialisation s : set.getSpecialisations())
                if (s.isActive())
                    ++activeSpecialisations;
    }

    /**
     * The files of an output are those the looping task gave the monitor when it was prepared,
     * one for each active specialisation, resolved with that specialisation's variables. The
     * subtasks write them directly, so they are the working files as well.
     */
    @Override
    public File[][] determineOutputFiles(Output output)
    {
        File[] files = monitor.getOutput(output.getName());
        return new File[][] { files, files };
    }

    /**
     * An output has its files for each active specialisation, so a single output may have
     * several; their number is checked by outputsCorrect.
     */
    @Override
    public void checkForIncorrectMultiple(Output output, File[] files)
    {
    }

    /**
     * Only outputs that are both checked and required count. The output map must hold an array for
     * each of them, or the length read fails.
     */
    @Override
    public boolean outputsCorrect(Map<String, File[]> inputs, Map<String, File[]> outputs, IORequired minimumRequired)
    {
        boolean present = true;
        
        for(Output output : task.getOutputs())
        {
            if (task.shouldCheckOutput(output.getName()) && output.getDescriptor().isRequired(minimumRequired))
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
     * Adds the outputs that presence checking would reject to the exception, using the same count
     * rules as outputsCorrect.
     */
    @Override
    public void getIncorrectOutputs(Map<String, File[]> inputs, Map<String, File[]> outputs,
                                    IORequired minimumRequired, IncorrectOutputsException exception)
    {
        for(Output output : task.getOutputs())
        {
            if (task.shouldCheckOutput(output.getName()) && output.getDescriptor().isRequired(minimumRequired))
            {
                File[] outFiles = outputs.get(output.getName());
                assert outFiles != null : "Missing File array for output " + output.getName();
                
                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    // There should be one output for each active specialisation.
                    if (outFiles.length != activeSpecialisations)
                        exception.addMissingOutput(output);
                    break;
                
                case MULTIPLE:
                    if (output.getExpectedNumber() == null)
                    {
                        // We've got no expected number of outputs, so the most we can check is
                        // that there are as many as specialisations.
                        if (outFiles.length != activeSpecialisations)
                            exception.addMissingOutput(output);
                    }
                    else
                    {
                        // Check that there are the expected number of outputs.
                        if (outFiles.length != output.getExpectedNumber() * activeSpecialisations)
                            exception.addMissingOutput(output);
                    }
                    break;
                }
            }
        }
    }
}

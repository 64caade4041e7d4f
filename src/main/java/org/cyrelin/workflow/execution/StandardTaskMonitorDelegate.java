package org.cyrelin.workflow.execution;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.cyrelin.workflow.util.FileFinder;
import org.cyrelin.workflow.util.NumericalFileComparator;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.AcquiredVariableDefinition;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.IORelation;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;

/**
 * Default file handling for a task monitor: it resolves input and output patterns to files and
 * checks their count and existence against each descriptor.
 */
public class StandardTaskMonitorDelegate
implements TaskMonitorDelegate
{
    protected TaskMonitor monitor;
    
    protected Task task;
    
    protected FileFinder fileFinder = new FileFinder();
    
    public StandardTaskMonitorDelegate(TaskMonitor monitor)
    {
        this.monitor = monitor;
        this.task = monitor.getTask();
    }

    /**
     * Determines the possible files that match the input for the task.
     * Multiple files may match the input pattern.
     */
    @Override
    public File[] determineInputFiles(Input input)
    {
        // The source is expanded through the configuration before matching, so its patterns can
        // contain configuration values.
        File[] results = findFiles(input, input.getPatternType());
        
        // Numeric ordering applies only to ordered inputs, so that, for example, file2 sorts
        // before file10.
        if (results.length > 1 && input.isOrdered())
            Arrays.sort(results, NumericalFileComparator.INSTANCE);
        
        return results;
    }
    
    /**
     * Determines the possible files that match the output for the task,
     * together with the working file names they are written to.
     */
    @Override
    public File[][] determineOutputFiles(Output output)
    {
        // Returns two arrays of the same length: index 0 holds the final files, and index 1 holds
        // the files written while the task runs; the two are the same array unless safe naming
        // applies.
        File[] results = findFiles(output, output.getPatternType());
        File[] workingResults = results;
        
        OutputDescriptor descriptor = output.getDescriptor();
        // Safe naming only applies to SINGLE outputs; for any other plurality the working files
        // are the final files.
        if (descriptor.getPlurality() == Fileset.SINGLE && descriptor.isSafeNaming())
        {
            // Create a set of working file names that return the real output file names when
            // the simple working suffix (default is ".pipetemp") is removed.
            // This will cause any other files matching the pattern to get ignored.
            
            String suffix = descriptor.getAdditionalSuffix();
            workingResults = new File[results.length];
            
            String workingSuffix = TaskMonitor.TEMPORARY_SUFFIX;
            // A blank working suffix from the descriptor falls back to ".pipetemp".
            if (StringUtils.isNotBlank(descriptor.getWorkingSuffix()))
                workingSuffix = descriptor.getWorkingSuffix();
            assert workingSuffix.length() > 0;
            
            for(int i = 0 ; i < results.length ; ++i)
            {
                String name = results[i].getName();
                
                // The working suffix goes before the additional suffix, so it is kept last: with
                // suffix ".gz", "a.txt.gz" becomes "a.txt.pipetemp.gz"; without a match, "a.txt"
                // becomes "a.txt.pipetemp".
                if (StringUtils.isNotEmpty(suffix) && name.endsWith(suffix))
                    name = name.substring(0, name.length() - suffix.length()) + workingSuffix + suffix;
                else
                    name = name + workingSuffix;
                
                workingResults[i] = new File(results[i].getParentFile(), name);
            }
        }
        
        return new File[][] { results, workingResults };
    }
    
    // Each value the variable has acquired is expanded and matched; the files found for all
    // of them are put together.
    private File[] findFiles(TaskVariable variable, FilenamePattern patternType)
    {
        List<File> found = new ArrayList<File>();
        for (AcquiredVariableDefinition definition : variable.getAcquiredDefinitions())
            found.addAll(fileFinder.findFiles(monitor.getConfiguration().formatString(definition.getValue()), patternType));
        return found.toArray(new File[found.size()]);
    }
    
    private String patternsOf(TaskVariable variable)
    {
        List<String> patterns = new ArrayList<String>();
        for (AcquiredVariableDefinition definition : variable.getAcquiredDefinitions())
            patterns.add(monitor.getConfiguration().formatString(definition.getValue()));
        return StringUtils.join(patterns, ", ");
    }
    
    /**
     * Check that if an input or output pattern matches multiple files when an input is SINGLE,
     * an exception is thrown to indicate a probable source or destination pattern error.
     * @param inputs
     * @param files
     * @throws MultipleFileMatchException
     */
    @Override
    public File[] checkForIncorrectMultiple(List<Input> inputs, File[] files)
    throws MultipleFileMatchException
    {
        Input input = inputs.get(0);
        // Zero matches are not an error here; missing files are reported by the input checks.
        // An input that accepts any file is given just the first of them.
        if (input.getDescriptor().getPlurality() == Fileset.SINGLE && files.length > 1)
        {
            if (input.isAnyFileOk())
                return new File[] { files[0] };
            
            throw new MultipleFileMatchException(task, input, files.length +
                                                              " files match pattern " +
                                                              patternsOf(input) +
                                                              " for input " +
                                                              input.getName() +
                                                              " of " +
                                                              task.getName());
        }
        return files;
    }
    
    @Override
    public void checkForIncorrectMultiple(Output output, File[] files)
    throws MultipleFileMatchException
    {
        if (output.getDescriptor().getPlurality() == Fileset.SINGLE && files.length > 1)
        {
            throw new MultipleFileMatchException(task, output, files.length +
                                                               " files match pattern " +
                                                               patternsOf(output) +
                                                               " for output " +
                                                               output.getName() +
                                                               " of " +
                                                               task.getName());
        }
    }
    
    /**
     * Checks whether all required inputs are OK.
     * @param inputs
     */
    @Override
    public boolean inputsCorrect(Map<String, File[]> inputs, IORequired minimumRequired)
    {
        boolean present = true;
        
        for(Input input : task.getInputs())
        {
            if (task.shouldCheckInput(input.getName()) && input.getDescriptor().isRequired(minimumRequired))
            {
                // Each checked required input must have an array in the map. SINGLE needs a first
                // file that exists; MULTIPLE only needs at least the minimum number of files.
                File[] inFiles = inputs.get(input.getName());
                
                switch(input.getDescriptor().getPlurality())
                {
                case SINGLE:
                    present = present && (inFiles.length > 0) && inFiles[0].exists();
                    break;
                    
                case MULTIPLE:
                    present = present && (inFiles.length >= input.getMinimumNumber());
                    break;
                }
            }
        }
        
        return present;
    }
    
    @Override
    public void getIncorrectInputs(Map<String, File[]> inputs,
                                   IORequired minimumRequired,
                                   IncorrectInputsException exception)
    {
        // Inputs required at least at the given level are checked. Zero files are reported as
        // missing, and too few files as incorrect.
        for(Input input : task.getInputs())
        {
            if (task.shouldCheckInput(input.getName()) && input.getDescriptor().isRequired(minimumRequired))
            {
                File[] inFiles = inputs.get(input.getName());
                
                switch(input.getDescriptor().getPlurality())
                {
                case SINGLE:
                    if (inFiles.length == 0 || !inFiles[0].exists())
                        exception.addMissingInput(input);
                    break;
                    
                case MULTIPLE:
                    // With a minimum of 3, zero files is reported as missing, 2 files as
                    // incorrect, and 3 or more pass.
                    if (inFiles.length < input.getMinimumNumber())
                        if (inFiles.length == 0)
                            exception.addMissingInput(input);
                        else
                            exception.addIncorrectInput(input);
                    break;
                }
            }
        }
    }
    
    /**
     * Check all outputs for the task, based on the status of the
     * arrays of outputs, and the task's relations between its outputs and inputs.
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
                    present = present && (outFiles.length > 0) && outFiles[0].exists();
                    break;
                
                case MULTIPLE:
                    // With no expected number, any non-empty set passes; with one, the count must
                    // match exactly.
                    if (output.getExpectedNumber() == null)
                        present = present && (outFiles.length > 0); // Very weak.
                    else
                        present = present && (outFiles.length == output.getExpectedNumber());
                    break;
                }
            }
        }
        
        for(IORelation relation : task.getRelationships())
            present = present && relation.relationSatisfied(inputs, outputs);
        
        return present;
    }
    
    /**
     * Fills exception with a list of all missing or incorrect output files.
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
                    if (outFiles.length == 0 || !outFiles[0].exists())
                        exception.addMissingOutput(output);
                    break;
                    
                case MULTIPLE:
                    if (output.getExpectedNumber() == null)
                    {
                        // Very weak test: just checks there are zero outputs.
                        if (outFiles.length == 0)
                            exception.addMissingOutput(output);
                    }
                    else
                    {
                        // With an expected number of 4, zero files is reported as missing, and 3
                        // or 5 files as incorrect.
                        if (outFiles.length != output.getExpectedNumber())
                            if (outFiles.length == 0)
                                exception.addMissingOutput(output);
                            else
                                exception.addIncorrectOutput(output);
                    }
                    break;
                }
            }
        }
        
        for(IORelation relation : task.getRelationships())
            if (!relation.relationSatisfied(inputs, outputs))
                exception.addIncorrectOutput(task.getOutput(relation.getOutput()));
    }
}

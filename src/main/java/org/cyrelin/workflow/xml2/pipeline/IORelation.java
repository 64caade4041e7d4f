package org.cyrelin.workflow.xml2.pipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;

/**
 * <p>Abstract readable definition of a relationship between an output
 * and inputs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ioRelation", propOrder={"output", "inputs"}) 
public abstract class IORelation
{
    /**
     * The name of the output whose files provide half of the relation.
     * It is given the getter {@link #getOutput()} which can fall back on the
     * deprecated attribute.
     */
    @XmlElement
    protected String output;
    
    /**
     * The names of the inputs whose files provide the other half of the relation.
     */
    @XmlElement(name="input")
    protected List<String> inputs;
    
    /**
     * The output name given as an attribute, used when the output element is not set.
     * @deprecated The output element is preferred.
     */
    @Deprecated
    @XmlAttribute(name="output")
    protected String outputAttribute;
    
    /**
     * Null constructor required for the JAXB.
     */
    protected IORelation()
    {
        // Required by JAXB, which fills the fields directly.
        super();
    }
    
    /**
     * Constructor using the name of the output.
     * @param output
     * @param inputs
     */
    protected IORelation(String output, String... inputs)
    {
        super();
        setOutput(output);
        setInputs(inputs);
    }
    
    /**
     * Constructor using the output descriptor.
     * @param output
     * @param inputs
     */
    protected IORelation(Output output, Input... inputs)
    {
        super();
        setOutput(output);
        setInputs(inputs);
    }
    
    // The name of the relationship kind, used in validation messages.
    protected abstract String getType();
    
    /**
     * Getter for the name of the output in the relationship.
     * @return Output:{@link Output#getName()} name.
     */
    public String getOutput()
    {
        // The output element wins. The deprecated attribute is read only when the element is
        // absent.
        String o = output;
        if (o == null)
            o = outputAttribute;
        return o;
    }
    
    /**
     * Provide just the name of the output in the relation.
     * 
     * @param output
     */
    public void setOutput(String output)
    {
        this.output = output;
        // Clears the deprecated attribute so a stale value cannot resurface through getOutput()
        // when the element is null, and so it is not written out again.
        outputAttribute = null;
    }
    
    /**
     * Provide the output in the relation.
     * @param output output as reference.
     */
    public void setOutput(Output output)
    {
        // A null output clears both forms, leaving no output name.
        this.output = output == null ? null : output.getName();
        outputAttribute = null;
    }
    
    /**
     * Getter for the names of the inputs in the relationship.
     */
    public List<String> getInputs()
    {
        // Created on first use, so callers always get a non-null list.
        if (inputs == null)
        {
            inputs = new ArrayList<String>();
        }
        return inputs;
    }
    
    /**
     * Provide just the names of the inputs in the relation.
     * @param inputs
     */
    public void setInputs(String... inputs)
    {
        setInputs(Arrays.asList(inputs));
    }
    
    /**
     * Provide just the names of the inputs in the relation.
     * @param list
     */
    public void setInputs(Collection<String> list)
    {
        // Null or empty puts the field back to its unset state. Otherwise the existing list is
        // reused and its contents replaced, so a list obtained earlier from getInputs() sees the
        // new names. The names are copied first, as the given list may be that same list.
        if (list == null || list.isEmpty())
        {
            this.inputs = null;
        }
        else
        {
            List<String> names = new ArrayList<String>(list);
            getInputs().clear();
            this.inputs.addAll(names);
        }
    }
    
    /**
     * Provide the inputs in the relation.
     * @param inputs inputs as references.
     */
    public void setInputs(Input... inputs)
    {
        // Only the names are kept. A later rename of an Input is not reflected here.
        String[] names = new String[inputs.length];
        for (int i = 0; i < inputs.length; ++i)
        {
            names[i] = inputs[i].getName();
        }
        setInputs(names);
    }
    
    /**
     * Check that the inputs and output in the relationship map to actual
     * inputs and outputs in the current task.
     * @param configurationException
     * @param task
     */
    final void validate(PipelineConfigurationException configurationException, Task task)
    {
        // Problems are added to the exception rather than thrown, so every check below runs.
        String outputName = getOutput();
        // Blank covers null, empty and whitespace-only names. getOutput() has already fallen back
        // to the attribute.
        if (StringUtils.isBlank(outputName))
        {
            configurationException.add(task, "The output element of any input/output relationship is required.");
        }
        else
        {
            Output output = task.getOutput(outputName);
            if (output == null)
                configurationException.add(task, "There is no output called \"" + outputName + "\" for " + getType() + " relationship.");
        }

        for (String in: getInputs())
        {
            // A name may match several inputs. At least one is required.
            List<Input> input = task.getInput(in);
            if (input == null || input.isEmpty())
                configurationException.add(task, "There is no input called \"" + in + "\" for " + getType() + " relationship.");
        }
        
        // Subclass checks run whether or not the checks above found problems.
        additionalValidation(configurationException, task);
    }
    
    // A hook for subclass checks, called last by validate().
    protected void additionalValidation(PipelineConfigurationException configurationException, Task task)
    {
        // Nothing further to check by default.
    };
    
    /**
     * Abstract method to assess an input/output relationship between the
     * files provided in the parameters.
     * @param inputFiles the files for each given input.
     * @param outputFiles the files for each given output.
     * @return True if this relationship is satisfied between the inputs and output
     *         supplied in the parameter maps: the output has been created
     *         from the provided inputs. False if it is not.
     */
    public abstract boolean relationSatisfied(Map<String, File[]> inputFiles, Map<String, File[]> outputFiles);
}

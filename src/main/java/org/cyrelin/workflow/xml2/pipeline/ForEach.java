package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.CyclicVariableReferenceException;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * <p>A task to perform a loop over a given input pattern.
 * 
 * <p>The value pattern for the input used as the loop input has the variable
 * values in it processed to generate a regular expression.
 * 
 * <p>A side effect of creating the regex is that the capture groups used are mapped
 * to the variable specifications. These variable specifications are given names and
 * patterns in a {@link ForEachVariableSpec} type under a child element var of the
 * element variables. Variables used in the pattern that have no specification
 * are replaced with the values from the pipeline configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "foreach")
public class ForEach extends LoopingTask
{
    /**
     * Matches variable references of the form ${name}.
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");
    
    /**
     * A field set by the {@link #setLoopInput(String) loopInput} property.
     */
    @XmlAttribute(name="loopInput",required=true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String loopInput;
    
    /**
     * The variable specifications, given in the variables element.
     */
    @XmlElementWrapper(name="variables")
    @XmlElement(name="var")
    protected List<ForEachVariableSpec> variableSpecs;
    
    /**
     * A mapping of variable name to specifications. This is not serialised to XML.
     */
    private transient Map<String, ForEachVariableSpec> specMap;
    
    /**
     * The next capture group number to hand out. It and specMap are only meaningful during
     * createPattern, which is why that method is synchronized.
     */
    private transient int variableIndex;

    /**
     * Create a new, empty ForEach task.
     */
    public ForEach()
    {
        super();
    }

    /**
     * Create a new ForEach task.
     */
    public ForEach(String name, String type, Task... dependsOn)
    {
        super(name, type, dependsOn);
    }

    /**
     * Create a new ForEach task.
     */
    public ForEach(String name, TaskDescriptor desc, Task... dependsOn)
    {
        super(name, desc, dependsOn);
    }
    
    @Override
    public boolean isRunAlways()
    {
        // An unset runAlways attribute counts as true for this task.
        return runAlways == null ? true : runAlways;
    }

    /**
     * A getter for the {@link #loopInput} property.
     */
    public String getLoopInput()
    {
        return loopInput;
    }
    
    /**
     * A setter for the {@link #loopInput} property.
     * @param loopInput
     */
    public void setLoopInput(String loopInput)
    {
        this.loopInput = loopInput;
    }
    
    /**
     * A getter for the {@link #variableSpecs} property.
     * The list is created if one does not already exist, so
     * should be not-null.
     */
    public List<ForEachVariableSpec> getVariableSpecifications()
    {
        if (variableSpecs == null)
        {
            variableSpecs = new ArrayList<ForEachVariableSpec>();
        }
        return variableSpecs;
    }
    
    /**
     * Get the actual input for the loop input.
     * If the loop input or its acquired definition is not unique then
     * this method will throw an AssertionError.
     * @return the input for the loop input, if one is defined,
     *         or null otherwise.
     */
    public Input findLoopInput()
    {
        Input actualInput = null;
        // An unset or empty loopInput gives null rather than an error. Otherwise anything but one
        // input with one acquired definition throws AssertionError. checkAdditionalConfiguration
        // reports the same conditions as configuration errors instead.
        if (StringUtils.isNotEmpty(loopInput))
        {
            List<Input> inputs = getInput(loopInput);
            if (inputs.size() != 1)
                throw new AssertionError("Loop input has " + inputs.size() + " definitions. Must be exactly one.");
            actualInput = inputs.get(0);
            if (actualInput.getAcquiredDefinitions().size() != 1)
                throw new AssertionError("Loop input has " + actualInput.getAcquiredDefinitions().size() + " definitions. Must be exactly one.");
        }
        return actualInput;
    }
    
    @Override
    public boolean shouldCheckInput(String name)
    {
        // The loop input is excluded from the checks applied to other inputs.
        return ! name.equals(this.loopInput);
    }
    
    /**
     * Creates (and temporarily sets internal state/caches) a regex pattern from the loop input's value string.
     * This also maps variable substitutions in the original value string to capture groups in the regex.
     */
    public synchronized Pattern createPattern(PipelineConfig config)
    {
        Input input = findLoopInput();
        assert(loopInput != null): "ForEach loop input \"" + loopInput + "\" does not exist.";
        String inputSource = input.getAcquiredDefinitions().get(0).getValue();
        // Only the part after the last '/' becomes the pattern, so references in the directory
        // part are dropped. For example, "${dir}/${sample}_${lane}.fq", with specs giving sample
        // "[A-Z]+" and lane "\d+", yields "([A-Z]+)_(\d+).fq", with sample in group 1 and lane in
        // group 2.
        int lastSep = inputSource.lastIndexOf('/');
        if (lastSep >= 0)
        {
            // Only the file name part of the value is used for the pattern.
            inputSource = inputSource.substring(lastSep + 1);
        }
        
        // Rebuilt on every call from the current specs. A later spec with the same name replaces
        // an earlier one.
        specMap = new HashMap<String, ForEachVariableSpec>();
        if (variableSpecs != null)
        {
            for (ForEachVariableSpec spec: variableSpecs)
                specMap.put(spec.getName(), spec);
        }
        try
        {
            // Numbering restarts at 1 for each pattern. Spec patterns are wrapped as they are, so
            // a spec pattern with capturing groups of its own would shift the real group numbers
            // away from those recorded.
            variableIndex = 1;
            Stack<String> usedVariableStack = new Stack<String>();
            StringBuffer regex = buildPattern(config, inputSource, usedVariableStack);
            return Pattern.compile(regex.toString());
        }
        finally
        {
            // Cleared even when building fails, e.g. on a cyclic reference, so specs are not held
            // past the call.
            specMap.clear();
            specMap = null;
        }
    }
    
    /**
     * Replaces each ${name} in original and recurses into configuration values that contain
     * references. Specs met along the way, including inside nested values, are numbered in order
     * of appearance.
     */
    private StringBuffer buildPattern(PipelineConfig config, String original, Stack<String> usedVariableStack)
    {
        assert(usedVariableStack != null): "No variable stack";
        
        StringBuffer replacement = new StringBuffer();
        Matcher matcher = VARIABLE_PATTERN.matcher(original);
        while (matcher.find())
        {
            String variable = matcher.group(1);
            Object value = null;
            // A spec takes precedence over a configuration variable of the same name.
            ForEachVariableSpec spec = specMap.get(variable);
            if (spec != null)
            {
                // We have been provided with a defined spec for this variable,
                // so use its pattern (in capturing parentheses).
                value = "(" + spec.getPattern() + ")";
                
                // And, unlike variables that take their value from the configuration,
                // record that the corresponding capture group in the regex
                // matches this variable
                spec.setGroup(variableIndex++);
            }
            else
            {
                value = config.getVariable(variable);
                
                if (value == null)
                {
                    // An unknown variable is replaced by the literal text [name], with the
                    // brackets escaped, rather than causing a failure.
                    StringBuilder valueBuilder = new StringBuilder();
                    valueBuilder.append("\\[")
                                .append(variable).append("\\]");
                    
                    value = valueBuilder;
                }
                else
                {
                    // If we discover that this variable itself may have embedded references,
                    // then deal with those first. Keep track of the variable names so cyclic
                    // references are trapped
                    Matcher subValueMatcher = VARIABLE_PATTERN.matcher(value.toString());
                    if (subValueMatcher.find())
                    {
                        // Only values that contain references are pushed, so the stack holds the
                        // chain currently being expanded. Meeting a name again means a cycle, e.g.
                        // a=${b} and b=${a}. The exception propagates out of createPattern.
                        if (usedVariableStack.contains(variable))
                        {
                            throw new CyclicVariableReferenceException(variable,
                                                                       "Cyclic variable references for '"
                                                                       + variable + "'. "
                                                                       + "Variable stack is "
                                                                       + usedVariableStack);
                        }
                        
                        usedVariableStack.push(variable);
                        value = buildPattern(config, value.toString(), usedVariableStack);
                        // Popped after the nested expansion, so one variable may appear twice side
                        // by side without counting as a cycle: a=${b}${b} is allowed.
                        usedVariableStack.pop();
                    }
                }
            }
            
            // quoteReplacement only stops '$' and '\' in the value from being read as group
            // references by appendReplacement. The value still enters the regex unescaped, so
            // configuration values act as regex text.
            matcher.appendReplacement(replacement, Matcher.quoteReplacement(value.toString()));
        }
        
        matcher.appendTail(replacement);

        return replacement;
    }
    
    /**
     * Linear search that returns the first spec with the name. It creates the spec list if it is
     * unset.
     */
    public ForEachVariableSpec getVariableSpec(String name)
    {
        for (ForEachVariableSpec spec: getVariableSpecifications())
        {
            if (name.equals(spec.getName()))
                return spec;
        }
        
        return null;
    }
    
    @Override
    public boolean isTypeRequired()
    {
        return false;
    }
    
    @Override
    public TaskDescriptor makeDefaultTaskDescriptor()
    {
        // One input named after loopInput, with SINGLE plurality, which is the plurality
        // checkAdditionalConfiguration demands.
        TaskDescriptor td = new TaskDescriptor(name + "DefaultDescriptor", ProgramType.INBUILT);
        InputDescriptor id = new InputDescriptor(loopInput, Fileset.SINGLE);
        td.getInputs().add(id);
        return td;
    }

    @Override
    public void checkAdditionalConfiguration(PipelineConfigurationException configurationException, ConfigurableApplicationContext applicationContext)
    {
        // Problems are added to the exception rather than thrown, so every check below runs and
        // all errors are reported together.
        if (StringUtils.isEmpty(loopInput))
        {
            configurationException.add(this, "ForEach loop input is not defined.");
        }
        else
        {
            List<Input> matchingInputs = getInput(loopInput);
            switch (matchingInputs.size())
            {
                case 0:
                    configurationException.add(this,
                                               "ForEach loop input \""
                                               + loopInput
                                               + "\" does not exist.");
                    break;
                    
                case 1:
                {
                    Input loopInput = matchingInputs.get(0);
                    AcquiredVariableDefinition acqDef = null;
                    // With zero or several definitions, acqDef stays null and the pattern check
                    // below is skipped. The remaining checks still run.
                    if (loopInput.getAcquiredDefinitions().size() == 1)
                    {
                        acqDef = loopInput.getAcquiredDefinitions().get(0);
                    }
                    else
                    {
                        configurationException.add(this,
                                                   "ForEach loop input \""
                                                   + loopInput
                                                   + "\" has "
                                                   + loopInput.getAcquiredDefinitions().size()
                                                   + " definitions from dependencies/inheritence. Must be exactly one.");
                    }
                    
                    if (loopInput.getPatternType() != FilenamePattern.EXACT) configurationException.add(this,
                                               "ForEach loop input \"" + loopInput
                                               + "\" must have the patternType \"exact\".");
                    
                    InputDescriptor desc = loopInput.getDescriptor();
                    if (desc.getPlurality() != Fileset.SINGLE)
                        configurationException.add(this,
                                                   "ForEach loop input \"" + loopInput
                                                   + "\" must have the plurality \"single\".");
                    
                    // Go through the variable specifications and check for
                    // duplicate variable definitions.
                    Map<String, ForEachVariableSpec> variableChecks = new HashMap<String, ForEachVariableSpec>();
                    
                    // Duplicates are reported here because createPattern would silently let the
                    // last spec win.
                    if (variableSpecs != null && !variableSpecs.isEmpty())
                    {
                        for (ForEachVariableSpec spec: variableSpecs)
                        {
                            Object previous = variableChecks.put(spec.getName(), spec);
                            if (previous != null)
                                configurationException.add(this, "Have duplicate specifications for variable \"" +
                                                             spec.getName() + "\" in ForEach task.");
                        }
                    }
                    
                    if (acqDef != null)
                    {
                        String inputSource = acqDef.getValue();
                        int lastSep = inputSource.lastIndexOf('/');
                        if (lastSep >= 0)
                            inputSource = inputSource.substring(lastSep + 1);
                        
                        // This is a modified copy of the buildPattern method.
                        int variableIndex = 1;
                        Map<String, ForEachVariableSpec> usedSpecs = new HashMap<String, ForEachVariableSpec>();
                        StringBuffer regex = new StringBuffer();
                        Matcher matcher = VARIABLE_PATTERN.matcher(inputSource);
                        while (matcher.find())
                        {
                            String variable = matcher.group(1);
                            // remove() rather than get(), so variableChecks ends up holding only
                            // specs that were never referenced. A second use of the same variable
                            // finds its spec in usedSpecs instead.
                            ForEachVariableSpec spec = variableChecks.remove(variable);
                            if (spec == null) spec = usedSpecs.get(variable);
                            // If there is no spec for the variable then ignore it.
                            // It is assumed to come from the pipeline configuration.
                            if (spec == null)
                            {
                                configurationException.addWarning(this, "There is no specification for ForEach variable \"" +
                                                                        variable +
                                                                        "\" provided in the pattern " +
                                                                        inputSource +
                                                                        ". It is assumed it will come from the pipeline configuration at execution time.");
                                continue;
                            }
                            
                            // Configuration was provided to us for this variable pattern, so use 
                            // its pattern (in capturing parentheses).
                            String groupedPattern = "(" + spec.getPattern() + ")";
                            matcher.appendReplacement(regex, Matcher.quoteReplacement(groupedPattern));
                            
                            if (usedSpecs.put(variable, spec) != null)
                            {
                                configurationException.addWarning(this, "The variable '" + variable +
                                                                         "' is used more than once in the input pattern." +
                                                                         " The capture group used will be its rightmost occurence" +
                                                                         " in the matching string."
                                                                      );
                            }
                            
                            // Specs get group numbers during validation as well. createPattern
                            // numbers them again when it runs.
                            spec.setGroup(variableIndex++);
                        }
                        
                        matcher.appendTail(regex);
                        
                        // Unused specs only produce a warning, not an error.
                        if (!variableChecks.isEmpty()) configurationException.addWarning(this, "Not all specified variables are used in the ForEach input pattern " + inputSource + " - "
                                                          + StringUtils.join(variableChecks.keySet(), ','));
                    }
                    break;
                }
                    
                default:
                    configurationException.add(this,
                                               "ForEach loop input \""
                                               + loopInput
                                               + "\" has " + matchingInputs.size() + " definitions. Must be exactly one.");
                    break;
            }
        }
    }
}

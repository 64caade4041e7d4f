package org.cyrelin.workflow;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;
import org.cyrelin.workflow.xml2.metadata.ModeSpecific;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The run time configuration of a pipeline: its meta data, the stack of specialisations
 * currently in effect, the stack of pipeline definitions being run, the variables set while
 * running, the temporary directory and the job naming service.
 * <p>
 * Every task, loop iteration and specialisation works on its own {@linkplain #clone() clone},
 * so variables set and specialisations pushed on one never reach another.
 * </p>
 * <p>
 * A variable is looked up in this order, the first value found winning:
 * </p>
 * <ol>
 * <li>the variables set on this configuration with {@link #setVariable(String, Object)};</li>
 * <li>the meta data levels, from the most specific pushed specialisation down to the top level
 * meta data;</li>
 * <li>the meta data's variables for the current mode (<code>local</code> when the meta data
 * names no mode);</li>
 * <li>the variables of the pipeline definitions, from the innermost to the outermost.</li>
 * </ol>
 */
public class PipelineConfig implements Cloneable
{
    /**
     * References of the form <code>${name}</code> (a variable) or <code>@{name}</code> (an
     * environment variable or system property). Group 1 is the qualifier character, group 2 the
     * name.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("([\\$@])\\{([\\w\\.]+)\\}");

    /**
     * Used when no naming service has been set. It keeps no state, so one serves every
     * configuration.
     */
    private static final NamingService DEFAULT_NAMING_SERVICE = new DefaultNamingService();

    private static final Logger logger = LoggerFactory.getLogger(PipelineConfig.class);

    /**
     * The top level meta data. It is also the last entry of {@link #metaDefinitions}.
     */
    private MetaData metaData;

    /**
     * The meta data levels in effect, most specific first. The top level meta data is at the
     * tail and pushed specialisations go on the head.
     */
    private Deque<MetaDefinitionRefinement> metaDefinitions = new ArrayDeque<>();

    /**
     * The pipeline definitions being run, innermost first. The tail is the pipeline the run
     * started with.
     */
    private Deque<Pipeline> pipelineDefinitions = new ArrayDeque<>();

    /**
     * Variables set on this configuration, stored unexpanded.
     */
    private Map<String, String> variables = new HashMap<>();

    /**
     * The naming service for jobs, or null to use the default one.
     */
    private NamingService jobNamingService;

    /**
     * Creates an empty configuration.
     */
    private PipelineConfig()
    {
    }

    /**
     * Creates a bare configuration with no meta data, no pipeline definition and no variables.
     * The meta data and pipeline definitions are added to it afterwards. While meta data is being
     * loaded and checked, it serves on its own as the stack of specialisations.
     * @return A new, empty configuration.
     */
    public static PipelineConfig createConfigForInitialisation()
    {
        return new PipelineConfig();
    }

    /**
     * Creates a copy of this configuration. The copy has its own variables and its own stacks
     * of meta data levels and pipeline definitions, so changing them on the copy leaves this
     * configuration as it was. The meta data, pipeline definitions and naming service themselves
     * are shared.
     * @return The copy.
     */
    @Override
    public PipelineConfig clone()
    {
        try
        {
            // super.clone copies fields shallowly. The three collections are replaced below, so
            // pushes and setVariable on the copy leave this one unchanged.
            PipelineConfig copy = (PipelineConfig) super.clone();
            copy.metaDefinitions = new ArrayDeque<>(metaDefinitions);
            copy.pipelineDefinitions = new ArrayDeque<>(pipelineDefinitions);
            copy.variables = new HashMap<>(variables);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError("PipelineConfig is Cloneable but cannot be cloned.", e);
        }
    }

    // Variables.

    /**
     * Sets a variable on this configuration. The value is stored as it is given, so references
     * to other variables in it are expanded only when a string using it is formatted.
     * @param name The variable name.
     * @param value The value; anything other than a string is stored as its string form. A null
     * value removes the variable.
     */
    public void setVariable(String name, Object value)
    {
        if (value == null)
        {
            variables.remove(name);
        }
        else
        {
            // The value is stored as its string form, so setVariable("n", 3) stores "3". Null
            // values are never stored, so a null from the map always means absent.
            variables.put(name, value.toString());
        }
    }

    /**
     * Removes a variable set on this configuration with {@link #setVariable(String, Object)}.
     * Variables of the meta data and of the pipeline definitions are not affected, so a value
     * from those may show through afterwards.
     * @param name The variable name.
     */
    public void removeVariable(String name)
    {
        variables.remove(name);
    }

    /**
     * Gets the value of a variable, unexpanded, looking through every level of the
     * configuration.
     * @param name The variable name.
     * @return The raw value, which may contain further references, or null if the variable is
     * not defined.
     */
    public String getVariable(String name)
    {
        String value = variables.get(name);
        if (value != null)
        {
            return value;
        }

        // ArrayDeque iterates head to tail, so the most specific specialisation is asked first and
        // the top level meta data last.
        for (MetaDefinitionRefinement definition : metaDefinitions)
        {
            value = definition.getVariable(name);
            if (value != null)
            {
                return value;
            }
        }

        // The mode comes from the top level meta data only. A blank mode counts as local, the same
        // rule PipelineRunner uses to pick the context.
        if (metaData != null)
        {
            String mode = StringUtils.defaultIfBlank(metaData.getMode(), PipelineRunner.DEFAULT_MODE);
            ModeSpecific modeVariables = metaData.getModeVariables(mode);
            if (modeVariables != null)
            {
                value = modeVariables.get(name);
                if (value != null)
                {
                    return value;
                }
            }
        }

        // Innermost pipeline first, so an inner pipeline's variable hides an outer one of the same
        // name.
        for (Pipeline pipeline : pipelineDefinitions)
        {
            value = pipeline.getVariable(name);
            if (value != null)
            {
                return value;
            }
        }

        return null;
    }

    /**
     * Expands every <code>${name}</code> and <code>@{name}</code> reference in a string,
     * failing on any that is not defined.
     * @param text The string to expand. May be null.
     * @return The expanded string, or null if <code>text</code> is null.
     * @throws MissingVariableException If a reference names nothing that is defined.
     * @throws CyclicVariableReferenceException If a variable's value refers back to itself.
     * @see #formatString(String, MissingVariableBehaviour)
     */
    public String formatString(String text)
    {
        return formatString(text, MissingVariableBehaviour.FAIL);
    }

    /**
     * Expands every reference in a string.
     * <p>
     * <code>${name}</code> is replaced by the value of the variable <code>name</code> (see
     * {@link #getVariable(String)}), itself expanded first, so values may refer to further
     * variables. <code>@{name}</code> is replaced by the environment variable <code>name</code>,
     * or failing that the Java system property of that name; such values are used as they are.
     * Names may contain letters, digits, underscores and dots.
     * </p>
     * @param text The string to expand. May be null.
     * @param behaviour What to do with a reference to something that is not defined.
     * @return The expanded string, or null if <code>text</code> is null.
     * @throws MissingVariableException If a reference names nothing that is defined and the
     * behaviour is {@link MissingVariableBehaviour#FAIL}.
     * @throws CyclicVariableReferenceException If a variable's value refers back to itself,
     * whatever the behaviour.
     */
    public String formatString(String text, MissingVariableBehaviour behaviour)
    {
        if (text == null)
        {
            return null;
        }
        // Each call starts cycle detection with an empty stack.
        return expand(text, behaviour, new ArrayList<String>());
    }

    /**
     * Expands the references in one string.
     * @param text The string to expand.
     * @param behaviour What to do with undefined references.
     * @param variableStack The variables whose values are being expanded at the moment,
     * outermost first. Meeting one of them again means a cycle.
     * @return The expanded string.
     */
    private String expand(String text, MissingVariableBehaviour behaviour, List<String> variableStack)
    {
        Matcher matcher = VARIABLE_PATTERN.matcher(text);
        // The extra 32 is only a capacity hint; the builder grows as needed.
        StringBuilder result = new StringBuilder(text.length() + 32);

        while (matcher.find())
        {
            String qualifier = matcher.group(1);
            String name = matcher.group(2);
            String value;

            // Values from the environment or system properties are not expanded further. A "${x}"
            // inside one stays literal, so no cycle can pass through them.
            if ("@".equals(qualifier))
            {
                // The environment shadows a system property of the same name.
                value = System.getenv(name);
                if (value == null)
                {
                    value = System.getProperty(name);
                }
                if (value == null)
                {
                    value = missing(name, "There is no environment variable or system property \""
                                          + name + "\" defined.", behaviour);
                }
            }
            else
            {
                // Only null counts as undefined. A variable whose value is an empty string is
                // defined and expands to "".
                value = getVariable(name);
                if (value == null)
                {
                    value = missing(name, "The variable \"" + name + "\" is not defined.", behaviour);
                }
                else
                {
                    // The check comes after the lookup, so an undefined name is never taken for a
                    // cycle. For example, with a=${b} and b=${a}, expanding "${a}" pushes a, then
                    // b, then finds a in [a, b] and throws.
                    if (variableStack.contains(name))
                    {
                        throw new CyclicVariableReferenceException(name,
                                "Cyclic variable references for '" + name + "'. "
                                + "Variable stack is " + variableStack);
                    }

                    // The name is taken off again once its value is expanded, so a value may use
                    // the same variable twice side by side: a=${b}${b} is not a cycle.
                    variableStack.add(name);
                    value = expand(value, behaviour, variableStack);
                    variableStack.remove(variableStack.size() - 1);
                }
            }

            // Without quoteReplacement a '$' or '\' in a value, such as "$5" or "C:\tmp", would be
            // read as a group reference or escape by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }

        // This copies the text after the last match. When there is no reference at all, the result
        // equals the input.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Deals with a reference to something undefined.
     * @return The replacement text, an empty string.
     * @throws MissingVariableException If the behaviour is to fail.
     */
    private String missing(String name, String message, MissingVariableBehaviour behaviour)
    {
        // With WARNING, each undefined reference is logged once per occurrence, so the same name
        // used three times gives three warnings.
        switch (behaviour)
        {
            case FAIL:
                throw new MissingVariableException(name, message);
            case WARNING:
                logger.warn("{} An empty value is used in its place.", message);
                return "";
            case NOTHING:
                return "";
            default:
                // Reached only if a constant is added to MissingVariableBehaviour without a case
                // here.
                throw new AssertionError("The behaviour " + behaviour + " is not supported.");
        }
    }

    // Meta data and specialisations.

    /**
     * Get the top level meta data of the run.
     * @return The meta data, or null if none has been set.
     */
    public MetaData getMetaData()
    {
        return metaData;
    }

    /**
     * Sets the top level meta data. It becomes the lowest level of the meta data stack,
     * replacing any meta data set before; pushed specialisations are kept.
     * @param metaData The meta data.
     */
    public void setMetaData(MetaData metaData)
    {
        if (this.metaData != null)
        {
            // The old top level sits at the tail, so the search starts there. Pushed
            // specialisations at the head keep their places.
            metaDefinitions.removeLastOccurrence(this.metaData);
        }
        this.metaData = metaData;
        // ArrayDeque rejects null, so the meta data given must not be null.
        metaDefinitions.addLast(metaData);
    }

    /**
     * Makes a specialisation the current meta data level. Its variables then take precedence
     * over those of the levels below it.
     * @param specialisation The specialisation.
     */
    public void pushSpecialisation(Specialisation specialisation)
    {
        metaDefinitions.push(specialisation);
    }

    /**
     * Removes the most recently pushed specialisation. Does nothing if no specialisation is
     * pushed, so the top level meta data always stays.
     */
    public void popSpecialisation()
    {
        // On an empty deque peekFirst gives null and instanceof gives false, so pop is never
        // called on an empty stack.
        if (metaDefinitions.peekFirst() instanceof Specialisation)
        {
            metaDefinitions.pop();
        }
    }

    /**
     * Get the identifier of the current specialisation.
     * @return The identifier of the most recently pushed specialisation, or null at the top
     * level of the meta data.
     */
    public String getCurrentSpecialisationId()
    {
        MetaDefinitionRefinement current = metaDefinitions.peekFirst();
        return current instanceof Specialisation ? current.getIdentifier() : null;
    }

    /**
     * Get the current meta data level.
     * @return The most recently pushed specialisation, or the top level meta data if none is
     * pushed. Null if neither exists.
     */
    public MetaDefinitionRefinement getCurrentMetaDefinition()
    {
        return metaDefinitions.peekFirst();
    }

    /**
     * Get all the meta data levels in effect.
     * @return A copy of the stack, most specific level first and the top level meta data last.
     */
    public Deque<MetaDefinitionRefinement> getMetaDefinitions()
    {
        // A copy is returned, so changes made by callers do not alter the lookup order.
        return new ArrayDeque<>(metaDefinitions);
    }

    // Pipeline definitions.

    /**
     * Makes a pipeline definition the current one, as when an inner pipeline is run. Its
     * variables then take precedence over those of the enclosing pipelines.
     * @param pipeline The pipeline definition.
     */
    public void pushPipelineDefinition(Pipeline pipeline)
    {
        // push adds at the head, so the pipeline the run started with stays at the tail for
        // getPipelineDefinition.
        pipelineDefinitions.push(pipeline);
    }

    /**
     * Get the pipeline the run started with.
     * @return The outermost pipeline definition, or null if there is none.
     */
    public Pipeline getPipelineDefinition()
    {
        return pipelineDefinitions.peekLast();
    }

    /**
     * Get the pipeline definition in effect.
     * @return The innermost pipeline definition, or null if there is none.
     */
    public Pipeline getCurrentPipelineDefinition()
    {
        return pipelineDefinitions.peekFirst();
    }

    /**
     * Get all the pipeline definitions in effect.
     * @return A copy of the stack, innermost pipeline first and the outermost last.
     */
    public Deque<Pipeline> getPipelineDefinitions()
    {
        return new ArrayDeque<>(pipelineDefinitions);
    }

    // Environment.

    /**
     * Get the directory for temporary files of the run. This is the meta data's temporary
     * directory, expanded with this configuration, or the Java temporary directory if the meta
     * data does not give one. The directory need not exist yet.
     * @return The temporary directory.
     */
    public File getTemporaryDirectory()
    {
        // With no meta data, or a blank temporary directory, java.io.tmpdir is used.
        String path = metaData == null ? null : metaData.getTempDirectory();
        if (StringUtils.isBlank(path))
        {
            return new File(System.getProperty("java.io.tmpdir"));
        }
        // The path is expanded with FAIL, so an undefined reference throws
        // MissingVariableException. For example, "${work}/tmp" with work=/data gives /data/tmp.
        return new File(formatString(path.trim()));
    }

    /**
     * Get the service that names the jobs of tasks.
     * @return The naming service set, or a {@link DefaultNamingService} if none has been set.
     */
    public NamingService getJobNamingService()
    {
        // Resolved on every call, so setting null restores the default.
        return jobNamingService != null ? jobNamingService : DEFAULT_NAMING_SERVICE;
    }

    /**
     * Sets the service that names the jobs of tasks, as named by the pipeline's
     * <code>namingService</code>.
     * @param jobNamingService The naming service, or null for the default one.
     */
    public void setJobNamingService(NamingService jobNamingService)
    {
        this.jobNamingService = jobNamingService;
    }
}

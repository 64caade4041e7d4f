package org.cyrelin.workflow.assembly;

import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;
import org.cyrelin.workflow.xml2.pipeline.MetaDataValidationSet;
import org.cyrelin.workflow.xml2.pipeline.MetaDataVariable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a given {@linkplain PipelineConfig pipeline configuration}'s
 * {@linkplain PipelineConfig#getMetaData() meta data} against the
 * {@linkplain org.cyrelin.workflow.xml2.pipeline.Pipeline#getMetaDataStructure() meta data structure} in the
 * {@linkplain PipelineConfig#getCurrentPipelineDefinition() pipeline definition}
 * associated with the {@linkplain PipelineConfig configuration}.
 * <p>
 * Checks that all variables declared in the
 * {@linkplain PipelineConfig#getCurrentPipelineDefinition() pipeline definition}'s
 * {@linkplain org.cyrelin.workflow.xml2.pipeline.Pipeline#getMetaDataStructure() meta data structure} are present in the
 * {@linkplain PipelineConfig#getMetaData() meta data} for the
 * {@linkplain PipelineConfig configuration}, or in any of the enclosing levels of the meta data.
 * For missing variables the validator will check the default for a variable. If this exists then
 * the variable will be set, but a WARNING will be written to the log. If no default is present an
 * error is recorded.
 * </p>
 * <p>
 * The specialisation sets present in the meta data are also checked against those declared in the
 * meta data structure.
 * </p>
 * <p>
 * All errors found are reported together in a single {@link MetaDataException}.
 * </p>
 */
public class DeclarativeMetaDataValidator implements MetaDataValidator
{
    /** Identifier used for anonymous specialisation sets. Don't make this a real-looking string. */
    protected static final String ANONYMOUS_IDENTIFIER = "<anonymous>";

    // Not autowired to allow use without Spring.
    /** Logger for this class and subclasses. */
    protected Logger logger = LoggerFactory.getLogger(MetaDataValidator.class);

    /**
     * Validates meta data for the given pipeline configuration
     * and pipeline definition.
     * @param pipelineConfig The pipeline configuration containing the meta data to check.
     * It must have a non-<code>null</code> pipeline definition and non-<code>null</code> meta data.
     * If the pipeline definition has no meta data structure, no validation is done.
     * @param origin A descriptive object that can be used to indicate the origin of the
     * pipeline configuration, often a {@link File}.
     * @throws MetaDataException If the meta data does not match the meta data structure.
     * @throws IllegalStateException If {@code pipelineConfig} has a <code>null</code> pipeline definition.
     * Also if {@code pipelineConfig} has no meta data set.
     */
    @Override
    public void validateMetaData(final PipelineConfig pipelineConfig, Object origin)
                                    throws MetaDataException
    {
        // Sanity checks.
        if (pipelineConfig.getCurrentPipelineDefinition() == null)
        {
            throw new IllegalStateException("pipeline config has no pipeline definition set");
        }
        if (pipelineConfig.getMetaData() == null)
        {
            throw new IllegalStateException("pipeline config has no meta data set");
        }

        MetaDataValidationSet rootDeclaration
            = pipelineConfig.getCurrentPipelineDefinition().getMetaDataStructure();

        if (rootDeclaration != null)
        {
            MetaDataException exception = new MetaDataException();
            // Pushes and pops during the walk happen on a clone rather than on the caller's
            // configuration, which is left as it was.
            recursiveValidation(pipelineConfig.getMetaData(), rootDeclaration, pipelineConfig.clone(), exception);

            // Errors from every level of the tree build up in one exception, so all of them are
            // reported in a single throw.
            if (!exception.getErrors().isEmpty())
            {
                throw exception;
            }
        }
    }

    /**
     * Checks one level of meta data against the matching node of the meta data structure: required
     * variables, set identifiers and declared versus present sets. It then recurses into each
     * specialisation of each declared set that is present. Every call pops the shared stack in its
     * finally block, so the stack is back at the parent's depth when a call returns.
     */
    private void recursiveValidation
    (
        final MetaDefinitionRefinement currentSpec,
        final MetaDataValidationSet     validationSet,
        final PipelineConfig            configForStack,
        final MetaDataException         exception
    )
    {
        String setDescription;

        // Only the top level MetaData is not pushed onto the stack. Any other refinement is cast
        // to Specialisation, so a different type fails here with a ClassCastException.
        if (currentSpec instanceof MetaData)
        {
            setDescription = "top level meta data";
        }
        else
        {
            configForStack.pushSpecialisation((Specialisation) currentSpec);
            setDescription = "specialisation[" + configForStack.getCurrentSpecialisationId() + "]";
        }

        // Grab the stack of meta definitions so far (including current) in lowest to highest
        // (most specialist to least specialist). Then grab the current specialisation ID as an
        // explicit variable to remove any chance of being out of sync.
        // We'll be using the stack several times below.
        Deque<MetaDefinitionRefinement> definitionStack = configForStack.getMetaDefinitions();
        String specialisationId = configForStack.getCurrentSpecialisationId();

        try
        {
            // Variable checks.

            for (MetaDataVariable var : validationSet.getVariables())
            {
                boolean valueFound = false;
                String name = var.getName();

                // Start from the most specific variable set and
                // work our way up until we find one that isn't null or don't get anything.
                Iterator<MetaDefinitionRefinement> iter = definitionStack.descendingIterator();

                // The update clause sets valueFound after each lookup, so the walk stops at the
                // first definition that gives a non-null value. If every level gives null, or the
                // stack is empty, valueFound stays false.
                for (String value; !valueFound && iter.hasNext(); valueFound = (value != null))
                {
                    // Take the next definition up the stack, then look for the variable in it.
                    MetaDefinitionRefinement stackDefs = iter.next();
                    value = stackDefs.getVariable(name);
                }

                // Not found? Log an error.
                if (!valueFound)
                {
                    if (var.getDefaultValue() == null)
                    {
                        exception.addVariable(name, specialisationId,
                                              "The required variable '" + name +
                                              "' is not set on the " + setDescription + ".");
                    }
                    else
                    {
                        // The default is stored on the current level, so deeper specialisations
                        // that look up the stack will find it instead of falling back to their own
                        // default.
                        currentSpec.setTransientVariable(name, var.getDefaultValue());

                        logger.warn("Variable '" + name + "' is not set on the " + setDescription +
                                    " and has been set to \"" + var.getDefaultValue() + "\" from the default value.");
                    }
                }
            }

            // Find out if we need an identifier on specialisation sets.
            // Remember: There can be an unnamed set in amongst named ones.
            int numberOfSetsInMetaData = currentSpec.getSpecialisationSets().size();

            if (numberOfSetsInMetaData > 1)
            {
                // If there is more than one specialisation set here then every one must have an identifier, including the first.
                for (SpecialisationSet subset : currentSpec.getSpecialisationSets())
                {
                    String id = subset.getIdentifier();
                    if (StringUtils.isEmpty(id))
                    {
                        exception.addError(
                                specialisationId,
                                "More than one specialisation set is defined within the " + setDescription +
                                ", so an identifier for each is required.");
                        // One error per level is enough, however many sets lack an identifier.
                        break;
                    }
                }
            }

            // Set identifier name checks and prep work.

            // Get a set of all the unique specialisation sets declared.
            boolean anonymousSubsetFound = true;
            // anonymousSubsetFound stays true unless the structure declares an anonymous set. It
            // becomes true again only if the meta data has one, so an error is raised only when an
            // anonymous set is declared but absent.
            Set<String> declaredSetIds = new TreeSet<>();

            for (MetaDataValidationSet declaredSet : validationSet.getSpecialisationSets())
            {
                String id = declaredSet.getSetId();

                // Anonymous sets declared in the meta data structure can have the naked null here.
                if (StringUtils.isNotEmpty(id))
                {
                    declaredSetIds.add(id);
                }
                else
                {
                    anonymousSubsetFound = false;
                }
            }

            // Get a set of all the unique specialisation sets that exist in the meta data.
            Set<String> metadataSetIds = new TreeSet<>();

            for (SpecialisationSet subset : currentSpec.getSpecialisationSets())
            {
                String id = subset.getIdentifier();

                // Anonymous sets in the meta data get an artificial placeholder.
                if (StringUtils.isNotEmpty(id))
                {
                    // A repeated identifier is reported each time it comes up again, so three sets
                    // named "a" give two errors.
                    if (metadataSetIds.contains(id))
                    {
                        exception.addError(
                                specialisationId,
                                "More than one specialisation set is defined within the " + setDescription +
                                " with the identifier \"" + id + "\". Set identifiers must be unique.");
                    }

                    metadataSetIds.add(id);
                    // Whatever remains in declaredSetIds afterwards is declared but absent. For
                    // example, declared {a, b} against meta data {a, c} leaves {b}.
                    declaredSetIds.remove(id);
                }
                else
                {
                    anonymousSubsetFound = true;
                    // All anonymous sets in the meta data collapse into one placeholder entry.
                    metadataSetIds.add(ANONYMOUS_IDENTIFIER);
                }
            }

            if (!anonymousSubsetFound)
            {
                exception.addError(
                        specialisationId,
                        "There is expected to be a single specialisation set within the " + setDescription +
                        " with no identifier.");
            }

            if (!declaredSetIds.isEmpty())
            {
                exception.addError(
                        specialisationId,
                        "There are some specialisation sets expected within the " + setDescription +
                        " that are not in the meta data: " + StringUtils.join(declaredSetIds, ", "));
            }

            // Specialisation checks.
            // ----------------------------------------------

            // Remove known specialisation sets, so we can work out
            // if any are undeclared.
            for (MetaDataValidationSet subset : validationSet.getSpecialisationSets())
            {
                if (StringUtils.isNotEmpty(subset.getSetId()))
                {
                    // After these removals only undeclared ids remain. In the example above that
                    // is {c}.
                    metadataSetIds.remove(subset.getSetId());
                }
                else
                {
                    metadataSetIds.remove(ANONYMOUS_IDENTIFIER);
                }
            }

            if (!metadataSetIds.isEmpty())
            {
                exception.addError(
                        specialisationId,
                        "There are some specialisation sets defined within the " +
                        setDescription + " that are not declared in the meta data definition: " +
                        StringUtils.join(metadataSetIds, ", "));
            }

            for (MetaDataValidationSet subset : validationSet.getSpecialisationSets())
            {
                SpecialisationSet specSet = currentSpec.getSpecialisationSet(subset.getSetId());

                // A declared set that is not present in the meta data is skipped.
                if (specSet != null)
                {
                    // Recurse into each specialisation of the child specialisation set.
                    for (Specialisation specialisation : specSet.getSpecialisations())
                    {
                        // The same stack object is passed down, so a child's lookups also see this
                        // level and its ancestors.
                        recursiveValidation(specialisation, subset, configForStack, exception);
                    }
                }
            }
        }
        finally
        {
            // No matter what, if we've switched a specialisation on then switch it off again.
            configForStack.popSpecialisation();
        }
    }
}

package org.cyrelin.workflow.xml2.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.Variables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One level of the meta data tree: the top level {@link MetaData} or a {@link Specialisation}
 * within it. Each level holds variables, settings for single tasks and specialisation sets; a
 * level's variables refine those of the levels above it.
 * <p>
 * The class is transient to JAXB, so its properties <code>variables</code>,
 * <code>specifications</code> and <code>specialisationSets</code> belong to each subclass, whose
 * <code>propOrder</code> places them. In XML they are a <code>variables</code> element (each child
 * element one variable, named by its element name, with the text as value), a
 * <code>specifications</code> element holding <code>specification</code> elements, and any number
 * of <code>specialisationSet</code> elements.
 * </p>
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class MetaDefinitionRefinement
{
    /**
     * The variables of this level. Null until the document has a <code>variables</code> element
     * or a variable is set, so no empty element is written.
     */
    protected MetaVariables variables;

    /**
     * Settings for single tasks.
     */
    @XmlElementWrapper(name = "specifications")
    @XmlElement(name = "specification")
    protected List<ResourceSpecification> specifications;

    /**
     * The specialisation sets at this level.
     */
    @XmlElement(name = "specialisationSet")
    protected List<SpecialisationSet> specialisationSets;

    protected MetaDefinitionRefinement()
    {
    }

    /**
     * Gets the identifier of this level.
     * @return
     * The identifier.
     */
    public abstract String getIdentifier();

    /**
     * Gets whether this level takes part in the run.
     * @return
     * True if active.
     */
    public abstract boolean isActive();

    /**
     * Gets the variable elements of this level: the element name is the variable name, the text
     * its value. Transient variables are not included.
     * @return
     * The live list of elements, or an empty unmodifiable list when this level has no variables.
     */
    public List<Element> getVariables()
    {
        // The empty list is unmodifiable, so adding through it fails; setVariable creates the
        // variables first.
        return variables == null ? Collections.emptyList() : variables.getVars();
    }

    /**
     * Gets the value of a variable of this level, transient or proper. Levels above are not
     * consulted.
     * @param name
     * The variable name.
     * @return
     * The value, or null if this level does not set the variable.
     */
    public String getVariable(String name)
    {
        return variables == null ? null : variables.get(name);
    }

    /**
     * Sets a proper variable of this level, which is written with the meta data.
     * @param name
     * The variable name, not null.
     * @param value
     * The value, or null to remove the variable.
     */
    public void setVariable(String name, String value)
    {
        if (variables == null)
        {
            // Removing from a level without variables must not create an empty MetaVariables,
            // which would be written as an empty variables element.
            if (value == null)
            {
                // Nothing to remove.
                return;
            }
            variables = new MetaVariables();
        }
        variables.setVariable(name, value);
    }

    /**
     * Sets a transient variable of this level, which is seen by lookups but not written with
     * the meta data. A transient value hides a proper variable of the same name; setting null
     * removes the transient value again.
     * @param name
     * The variable name.
     * @param value
     * The value, or null to remove the transient value.
     */
    public void setTransientVariable(String name, String value)
    {
        if (variables == null)
        {
            variables = new MetaVariables();
        }
        variables.setTransientVariable(name, value);
    }

    /**
     * Gets the specialisation sets of this level.
     * @return
     * The live list of sets, in document order.
     */
    public List<SpecialisationSet> getSpecialisationSets()
    {
        // Created on demand, so callers can add to the returned list. An empty list writes no
        // specialisationSet elements.
        if (specialisationSets == null)
        {
            specialisationSets = new ArrayList<>();
        }
        return specialisationSets;
    }

    /**
     * Gets a specialisation set of this level by its identifier.
     * @param identifier
     * The identifier of the set. Null or empty asks for the set without an identifier, which is
     * only found when it is the one set of this level.
     * @return
     * The first set with the identifier; or, for an empty identifier, the one set of this level if
     * it has no identifier. Null when there is no such set, or, for an empty identifier, when this
     * level has more than one set.
     */
    public SpecialisationSet getSpecialisationSet(String identifier)
    {
        if (specialisationSets == null)
        {
            return null;
        }

        // An empty identifier matches only when this level has exactly one set and that set lacks
        // an identifier. With two sets, the result is null even if one of them is unnamed.
        if (StringUtils.isEmpty(identifier))
        {
            if (specialisationSets.size() == 1 && StringUtils.isEmpty(specialisationSets.get(0).getIdentifier()))
            {
                return specialisationSets.get(0);
            }
            return null;
        }

        // With duplicate identifiers, the first set in document order wins.
        return specialisationSets.stream()
            .filter(set -> identifier.equals(set.getIdentifier()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Gets the settings this level gives for a task.
     * @param taskName
     * The name of the pipeline task.
     * @return
     * The first specification for the task, or null if there is none.
     */
    public ResourceSpecification getSpecificationForTask(String taskName)
    {
        // A null task name gives null rather than matching a specification whose task is unset.
        if (specifications == null || taskName == null)
        {
            return null;
        }

        return specifications.stream()
            .filter(spec -> taskName.equals(spec.getTask()))
            .findFirst()
            .orElse(null);
    }

    /**
     * The variables of one meta data level, as free elements within a <code>variables</code>
     * element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "metaVariables")
    public static class MetaVariables extends Variables
    {
        /**
         * Every child of the variables element is kept as a DOM element, whatever its name, so
         * variables need no declaration in the schema.
         */
        @XmlAnyElement
        protected List<Element> vars;

        /**
         * Creates new variable elements; made when the first one is needed.
         */
        private transient Document elementSource;

        public MetaVariables()
        {
        }

        @Override
        public List<Element> getVars()
        {
            if (vars == null)
            {
                vars = new ArrayList<>();
            }
            return vars;
        }

        @Override
        protected boolean varsCreated()
        {
            // Reports whether the list exists without creating it, which getVars would do.
            return vars != null;
        }

        @Override
        protected Document getElementSource()
        {
            // One document per MetaVariables, made on first use and reused for every new variable
            // element.
            if (elementSource == null)
            {
                try
                {
                    elementSource = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                }
                catch (ParserConfigurationException e)
                {
                    // Only logged here; the null that follows is what callers receive.
                    Logger logger = LoggerFactory.getLogger(getClass());
                    logger.error("Cannot create an XML document for new variables: {}", e.getMessage());
                }
            }
            // Null if the document could not be created.
            return elementSource;
        }
    }
}

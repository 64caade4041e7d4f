package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Declarative description of the meta data a pipeline expects, one level of
 * it at a time.
 * <p>
 * Each level lists the variables that must be available there (set at that level
 * or further up) and the specialisation sets expected one level down. Nested sets
 * are identified by their {@code setId}; a set without one stands for the single
 * anonymous specialisation set.
 * </p>
 * <pre>
 * &lt;metaDataStructure&gt;
 *   &lt;variable name="run"/&gt;
 *   &lt;specialisationSet setId="samples"&gt;
 *     &lt;variable name="sample"/&gt;
 *   &lt;/specialisationSet&gt;
 * &lt;/metaDataStructure&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metaDataValidationSet", propOrder = { "variables", "specialisationSets" })
public class MetaDataValidationSet
{
    // The adapter trims and collapses whitespace, so setId=" samples " is read as "samples".
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String setId;

    // Null when the element has no such children. The getters create the list on first use.
    @XmlElement(name = "variable")
    protected List<MetaDataVariable> variables;

    // This is the same type, so sets nest as deep as the document does.
    @XmlElement(name = "specialisationSet")
    protected List<MetaDataValidationSet> specialisationSets;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public MetaDataValidationSet()
    {
    }

    /**
     * Get the identifier of the specialisation set this level describes.
     * @return The set identifier, or {@code null} for the anonymous set and for the top level.
     */
    public String getSetId()
    {
        return setId;
    }

    /**
     * Get the variables required at this level.
     * @return The variable declarations. Never null.
     */
    public List<MetaDataVariable> getVariables()
    {
        // The new list is stored in the field, not thrown away. Additions made through the
        // returned list are kept.
        if (variables == null)
        {
            variables = new ArrayList<>();
        }
        return variables;
    }

    /**
     * Get the specialisation sets expected one level down.
     * @return The nested set declarations. Never null.
     */
    public List<MetaDataValidationSet> getSpecialisationSets()
    {
        if (specialisationSets == null)
        {
            specialisationSets = new ArrayList<>();
        }
        return specialisationSets;
    }
}

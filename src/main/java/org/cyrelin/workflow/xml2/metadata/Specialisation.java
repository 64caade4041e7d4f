package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One member of a specialisation set, typically one sample of a run. Its variables refine those
 * of the levels above it, and it may hold specialisation sets of its own. Inactive
 * specialisations are skipped by the tasks that loop over a set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specialisation", propOrder = {
    "variables",
    "specifications",
    "specialisationSets"
})
public class Specialisation extends MetaDefinitionRefinement
{
    /**
     * Identifies the specialisation within its set, e.g. a sample name.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String identifier;

    /**
     * Whether the specialisation takes part in the run. Defaults to true.
     */
    @XmlAttribute
    protected Boolean active;

    /**
     * The set holding this specialisation. Not part of the XML; set by
     * {@link SpecialisationSet#wireSpecialisations()}.
     */
    @XmlTransient
    protected SpecialisationSet parentSet;

    // JAXB needs a no-argument constructor to unmarshal this type. The parent set stays null until
    // the sets are wired.
    public Specialisation()
    {
    }

    @Override
    public String getIdentifier()
    {
        // The value is whitespace-collapsed: CollapsedStringAdapter trims it and turns inner runs
        // of whitespace into one space.
        return identifier;
    }

    /**
     * Gets whether this specialisation takes part in the run.
     * @return
     * The flag; true when it has not been set.
     */
    @Override
    public boolean isActive()
    {
        // The field is a Boolean, not a boolean, so an absent attribute stays null and is left out
        // when the object is marshalled again.
        return active == null ? true : active.booleanValue();
    }

    /**
     * Gets the set that holds this specialisation.
     * @return
     * The set, or null before the sets have been wired.
     */
    public SpecialisationSet getParentSet()
    {
        return parentSet;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("identifier", identifier);
        // Uses isActive() rather than the field, so an unset flag prints as true instead of null.
        builder.append("active", isActive());
        return builder.toString();
    }
}

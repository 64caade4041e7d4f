package org.cyrelin.workflow.xml2.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A group of specialisations at one level of the meta data, such as the samples of a run. A
 * level may hold one set without an identifier; when it holds more than one set, each needs an
 * identifier, unique within the level.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specialisationSet")
public class SpecialisationSet implements Iterable<Specialisation>
{
    /**
     * Identifies the set within its level. May be absent.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String identifier;

    /**
     * Null when the XML has no specialisation elements. Read it through getSpecialisations(),
     * which never returns null.
     */
    @XmlElement(name = "specialisation")
    protected List<Specialisation> specialisations;

    public SpecialisationSet()
    {
    }

    /**
     * Gets the identifier of the set.
     * @return
     * The identifier, or null if the set has none.
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Gets the specialisations of the set.
     * @return
     * The live list, in document order.
     */
    public List<Specialisation> getSpecialisations()
    {
        if (specialisations == null)
        {
            // The list is created on demand, so items added to the returned list stay in the set.
            specialisations = new ArrayList<>();
        }
        return specialisations;
    }

    /**
     * Iterates over the specialisations of the set in document order.
     */
    @Override
    public Iterator<Specialisation> iterator()
    {
        return getSpecialisations().iterator();
    }

    /**
     * Sets this set as the parent of each of its specialisations, and wires the sets within those
     * specialisations in turn, down the whole tree. Unmarshalling does not set these links.
     */
    public void wireSpecialisations()
    {
        for (Specialisation specialisation : getSpecialisations())
        {
            // Sets the field directly, because Specialisation has no setter for its parent.
            // Calling again only writes the same links.
            specialisation.parentSet = this;

            // One call on the top set reaches every nested set, recursing once per level of the
            // tree.
            for (SpecialisationSet subset : specialisation.getSpecialisationSets())
            {
                subset.wireSpecialisations();
            }
        }
    }
}

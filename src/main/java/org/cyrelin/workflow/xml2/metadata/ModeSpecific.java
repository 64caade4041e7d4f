package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A block of variables that applies to one execution mode only. The meta data uses it twice: as
 * the execution configuration of a mode (<code>execution</code> elements) and as pipeline
 * variables overridden for a mode (<code>variables</code> elements within
 * <code>modeVariables</code>). Each child element is one variable: its name is the variable
 * name and its text the value, e.g.
 * <code>&lt;execution mode="lsf"&gt;&lt;queue&gt;normal&lt;/queue&gt;&lt;/execution&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modeSpecific")
public class ModeSpecific extends MetaDefinitionRefinement.MetaVariables implements ModeConfiguration
{
    /**
     * The execution mode these variables apply to.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String mode;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public ModeSpecific()
    {
    }

    /**
     * @param mode The execution mode these variables apply to.
     */
    public ModeSpecific(String mode)
    {
        // JAXB does not enforce the mode attribute's required = true when writing, so a null mode
        // gives an element without the attribute.
        this.mode = mode;
    }

    /**
     * Gets the execution mode these variables apply to.
     * @return
     * The mode name.
     */
    public String getMode()
    {
        // Read through CollapsedStringAdapter, so " lsf " in the document arrives as "lsf".
        return mode;
    }
}

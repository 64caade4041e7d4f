package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A variable the meta data must provide at a level of the meta data structure.
 * <p>
 * In the XML this is {@code <variable name="..." default="..."/>}. Without a
 * default the variable is required; with one, the default is used when the
 * meta data does not set it.
 * </p>
 * @see MetaDataValidationSet
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metaDataVariable")
public class MetaDataVariable
{
    /**
     * The name is collapsed like a set identifier, so whitespace around it in the XML does not
     * count.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;

    /**
     * The value is not collapsed and is kept exactly as written. default="" gives an empty string,
     * not null, so the variable is then not required.
     */
    @XmlAttribute(name = "default")
    protected String defaultValue;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public MetaDataVariable()
    {
    }

    /**
     * Get the name of the variable.
     * @return The variable name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the value to use when the meta data does not set this variable.
     * @return The default value, or {@code null} if the variable is required.
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }
}

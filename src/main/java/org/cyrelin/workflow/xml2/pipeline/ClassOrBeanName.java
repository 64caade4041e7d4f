package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Names an object to obtain either by instantiating a class or by fetching a
 * bean from the Spring application context.
 * <p>
 * In the XML the name is the element's text and the {@code type} attribute says
 * how to read it ({@code class}, the default, or {@code bean}).
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "classOrBeanName")
public class ClassOrBeanName
{
    /**
     * The name is the element text, whitespace-collapsed, so a name padded with line breaks in the
     * XML reads as a trimmed name.
     */
    @XmlValue
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;

    /**
     * Null when the attribute is absent. getType() reads that as CLASS while the field stays null,
     * so marshalling leaves the attribute out.
     */
    @XmlAttribute
    protected ObjectSource type;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public ClassOrBeanName()
    {
    }

    /**
     * Create a new class or bean name.
     * @param classOrBeanName The class name or bean name.
     * @param type Whether the name is a class or a bean name. Null means a class name.
     */
    public ClassOrBeanName(String classOrBeanName, ObjectSource type)
    {
        this.name = classOrBeanName;
        // A null type is stored as it is, not replaced by CLASS.
        this.type = type;
    }

    /**
     * Get the class or bean name.
     * @return The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get how the name is to be read.
     * @return {@code BEAN} for a bean name, otherwise {@code CLASS} (also when unset).
     */
    public ObjectSource getType()
    {
        return type == null ? ObjectSource.CLASS : type;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        // Uses getType() so an unset type prints as CLASS.
        builder.append("type", getType());
        return builder.toString();
    }
}

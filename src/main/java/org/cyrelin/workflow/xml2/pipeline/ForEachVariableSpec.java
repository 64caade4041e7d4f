package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Specification of a variable in the file name pattern of a {@link ForEach}
 * loop input ({@code <var name="sample" pattern="[A-Z]+\d+"/>}).
 * <p>
 * Where the loop input's file name uses {@code ${name}}, the regular expression
 * {@code pattern} is matched instead, and the text it matches becomes the value of
 * the variable for that iteration. The capture group number is assigned while the
 * loop's regular expression is built.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "forEachVariableSpec")
public class ForEachVariableSpec
{
    /**
     * CollapsedStringAdapter trims and collapses whitespace on unmarshalling, so a name read from
     * XML matches ${name} without surrounding spaces.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;

    /**
     * No adapter here. Whitespace in the pattern is kept, and in a regex it is significant.
     */
    @XmlAttribute(required = true)
    protected String pattern;

    /**
     * Never read from or written to XML. ForEach sets it while building or checking its pattern,
     * and it keeps the last number assigned.
     */
    @XmlTransient
    protected Integer group;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public ForEachVariableSpec()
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
     * Get the regular expression the variable stands for.
     * @return The pattern.
     */
    public String getPattern()
    {
        return pattern;
    }

    /**
     * Get the number of the capture group matching this variable.
     * @return The group number, or {@code null} if none has been assigned yet.
     */
    public Integer getGroup()
    {
        return group;
    }

    /**
     * Set the number of the capture group matching this variable.
     * @param group The group number.
     */
    public void setGroup(Integer group)
    {
        this.group = group;
    }
}

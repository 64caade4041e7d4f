package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A piece of software whose version is recorded for a task. Each subclass says how the version is
 * found; the tracking register picks the extractor by the subclass.
 * <p>
 * The class is transient to JAXB, so every subclass carries the <code>name</code> attribute
 * itself; this lets a subclass hold its value as element text.
 * </p>
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ProgramVersion
{
    /**
     * The name of the program or product, as reported in the versions file.
     */
    @XmlAttribute(required = true)
    protected String name;

    /**
     * Used by JAXB; leaves the name unset.
     */
    protected ProgramVersion()
    {
    }

    /**
     * @param name The name of the program or product.
     */
    protected ProgramVersion(String name)
    {
        // No check is made here, even though the XML attribute is required, so a null name stays
        // null.
        this.name = name;
    }

    /**
     * Gets the name of the program or product.
     * @return
     * The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Only the name is shown, and subclass fields such as an expression appear only if a subclass
     * overrides this. For example, an ExpressionVersion named "java" prints as
     * ExpressionVersion[name=java].
     */
    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        return builder.toString();
    }
}

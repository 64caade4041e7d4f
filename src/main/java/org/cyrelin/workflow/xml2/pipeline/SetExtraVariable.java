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
 * An extra variable that is simply set to a value
 * ({@code <set name="prefix">${outDir}/${sample}</set>}).
 * <p>
 * The value is stored as it is and its variables are expanded when it is used.
 * Subclasses change the value as it is set: their values are expanded straight away
 * and then passed through {@link #formatString(String)}.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setExtraVariable")
public class SetExtraVariable implements ExtraVariable
{
    /**
     * The name is collapsed, so surrounding whitespace is dropped.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;

    /**
     * The element text is kept exactly, including whitespace. It is null when the name-only
     * constructor was used.
     */
    @XmlValue
    protected String value;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public SetExtraVariable()
    {
    }

    /**
     * Create a variable with a name but no value.
     * @param name The variable name.
     */
    public SetExtraVariable(String name)
    {
        // The value stays null here.
        this.name = name;
    }

    /**
     * Create a variable with a name and value.
     * @param name The variable name.
     * @param value The raw value, which may contain pipeline variables.
     */
    public SetExtraVariable(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    /**
     * A plain variable is not reformatted.
     * @return {@code formattedValue} unchanged.
     */
    @Override
    public String formatString(String formattedValue)
    {
        // Subclasses override this to reshape their already-expanded value. Here it is the
        // identity.
        return formattedValue;
    }

    /**
     * A plain variable is stored unexpanded and expanded when it is used.
     * @return {@code false}.
     */
    @Override
    public boolean expandImmediately()
    {
        // False keeps the raw value, so its variables are resolved only when it is used.
        return false;
    }

    @Override
    public String toString()
    {
        // This gives, for example, "SetExtraVariable[name=prefix,value=${outDir}/${sample}]".
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        builder.append("value", value);
        return builder.toString();
    }
}

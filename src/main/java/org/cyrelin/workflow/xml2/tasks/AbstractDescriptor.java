package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base class for descriptors for inputs or arguments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "descriptor")
public abstract class AbstractDescriptor implements Descriptor
{
    /**
     * Defines the name of this parameter, without flags.
     * Cannot be null or empty.
     */
    @XmlAttribute(required=true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;
    
    /**
     * The flag to put straight before the parameter
     * value when generating a command line, for
     * example "-r".
     * Also see the attribute <b>repeatFlag</b>.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String flag;
    
    /**
     * When including the <b>flag</b> as part of
     * constructing a command line, this string is put
     * between the flag and its parameter.
     * <p>
     * Defaults to a single space.
     */
    @XmlAttribute
    protected String flagSeparator;
    
    /**
     * Whether this input parameter or argument should
     * include its <b>flag</b> for every single parameter
     * when it is a list of values.
     * <p>
     * If this flag is false or null it will just use
     * the flag once [the default behaviour].
     */
    @XmlAttribute
    protected Boolean repeatFlag;
    
    /**
     * Records whether this param is quoted when used
     * in commands to the external program.
     * <p>
     * This defaults to true.
     */
    @XmlAttribute
    protected Boolean quoted;
    
    /**
     * Very brief description of the parameter.
     * Surrounding whitespace is trimmed, and a blank value is stored as null.
     */
    @XmlAttribute
    protected String description;
    
    /**
     * Flag indicating whether this object was generated to fill gaps in inputs or arguments.
     */
    @XmlTransient
    protected boolean generated;
    
    
    /**
     * Used by JAXB; leaves name null, which setName would never allow.
     */
    protected AbstractDescriptor()
    {
    }
    
    protected AbstractDescriptor(String name)
    {
        this(name, null);
    }
    
    /**
     * Goes through setName, so a null or empty name throws here; the flag may be null.
     */
    protected AbstractDescriptor(String name, String flag)
    {
        setName(name);
        setFlag(flag);
    }
    
    
    @Override
    public abstract boolean mustBeDefined();
    
    
    @Override
    public String getDescription()
    {
        return description;
    }
    
    @Override
    public void setDescription(String value)
    {
        // A blank value is stored as null: "  " becomes null and " x " becomes "x".
        description = StringUtils.trimToNull(value);
    }
    
    
    @Override
    public String getFlag()
    {
        return flag;
    }

    @Override
    public void setFlag(String value)
    {
        flag = value;
    }
    
    @Override
    public boolean hasFlag()
    {
        // An empty string counts as no flag, even though getFlag still returns "".
        return StringUtils.isNotEmpty(flag);
    }
    
    @Override
    public String getFlagSeparator()
    {
        // Only null falls back to a single space; an empty string is kept, putting nothing between
        // flag and value.
        return flagSeparator == null ? DEFAULT_SEPARATOR : flagSeparator;
    }

    @Override
    public void setFlagSeparator(String value)
    {
        flagSeparator = value;
    }
    
    @Override
    public boolean repeatFlag()
    {
        // Unset reads as false, so the flag is used once.
        return repeatFlag == null ? false : repeatFlag.booleanValue();
    }

    @Override
    public void setRepeatFlag(Boolean repeatFlag)
    {
        this.repeatFlag = repeatFlag;
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public void setName(String value)
    {
        // Rejects null and "" only; a whitespace name such as " " passes, as isEmpty does not
        // trim. With field access, JAXB writes the field directly and skips this check.
        if (StringUtils.isEmpty(value))
            throw new IllegalArgumentException("name cannot be null or empty");

        name = value;
    }
    
    @Override
    public boolean isQuoted()
    {
        // Unset reads as true.
        return quoted == null ? true : quoted.booleanValue();
    }

    @Override
    public void setQuoted(Boolean quote)
    {
        this.quoted = quote;
    }
    
    @Override
    public boolean isGenerated()
    {
        // The field is XmlTransient, so it is never marshalled and is false after unmarshalling.
        return generated;
    }

    @Override
    public void setGenerated(boolean generated)
    {
        this.generated = generated;
    }

    @Override
    public abstract DescriptorType getDescriptorType();


    @Override
    public String toString()
    {
        // Only the name is included in the output.
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        return builder.toString();
    }
}

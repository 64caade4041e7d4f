package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a tool argument: value type, list delimiter, default value and on/off use. Unset
 * Boolean attributes read as the defaults given in each getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "argumentDescriptor")
public class ArgumentDescriptor extends AbstractDescriptor
{
    /**
     * Also used by ArgumentType.convert when it is given a null or empty separator.
     */
    public static final String DEFAULT_DELIMITER = ",";
    
    /**
     * Whether this argument is "required" to have either a value
     * or be switched on.
     * <p>
     * Defaults to true.
     */
    @XmlAttribute
    protected Boolean required;

    /**
     * What type the value within this argument will be converted to.
     * Defaults to string.
     */
    @XmlAttribute
    protected ArgumentType type;

    /**
     * Set to true for simple on/off parameters that carry no value.
     * Defaults to false.
     */
    @XmlAttribute(name = "novalue")
    protected Boolean noValue;
    
    
    /**
     * Whether an argument that doesn't have a specified value should
     * still be used, or omitted altogether.
     * This defaults to false.
     */
    @XmlAttribute(name = "useEmpty")
    protected Boolean useEmptyValue;
    
    /**
     * For list-typed params, the string put between values.
     * Defaults to a comma.
     */
    @XmlAttribute
    protected String listDelimiter;

    /**
     * Indicates that the value of this argument is literal.
     * Defaults to false.
     */
    @XmlAttribute(name = "literal")
    protected Boolean literal;
    
    /**
     * Defines the default value for this argument, if no other value is
     * provided.
     */
    @XmlAttribute(name = "default")
    protected String defaultValue;
    
    /**
     * Whether the value of this argument is intended to be a path on the
     * file system.  Defaults to false.
     */
    @XmlAttribute(name = "path")
    protected Boolean fileSystemPath;

    public ArgumentDescriptor()
    {
        super();
    }

    public ArgumentDescriptor(String name)
    {
        super(name);
    }

    public ArgumentDescriptor(String name, ArgumentType argType)
    {
        // The flag is passed as null.
        this(name, null, argType);
    }

    public ArgumentDescriptor(String name, String flag)
    {
        super(name, flag);
    }

    /**
     * A null argType leaves type unset, so it reads as STRING.
     */
    public ArgumentDescriptor(String name, String flag, ArgumentType argType)
    {
        super(name, flag);
        setType(argType);
    }


    public boolean isRequired()
    {
        // Unset reads as true, so an argument is required unless it says otherwise.
        return required == null ? true : required;
    }

    public void setRequired(Boolean value)
    {
        this.required = value;
    }
    
    @Override
    public boolean mustBeDefined()
    {
        // Ties mustBeDefined to the required attribute, so arguments must be defined by default.
        return isRequired();
    }


    public ArgumentType getType()
    {
        // STRING is the default.
        return type == null ? ArgumentType.STRING : type;
    }

    public void setType(ArgumentType type)
    {
        this.type = type;
    }


    public boolean hasNoValue()
    {
        return noValue == null ? false : noValue.booleanValue();
    }

    public void setNoValue(Boolean noValue)
    {
        this.noValue = noValue;
    }

    
    public boolean useEmptyValue()
    {
        return useEmptyValue == null ? false : useEmptyValue.booleanValue();
    }
    
    public void setUseEmptyValue(Boolean useEmptyValue)
    {
        this.useEmptyValue = useEmptyValue;
    }

    @Override
    public DescriptorType getDescriptorType()
    {
        return DescriptorType.ARGUMENT;
    }


    public String getListDelimiter()
    {
        // Only null falls back to a comma; an empty string is returned here, though
        // ArgumentType.convert then treats it as a comma.
        return listDelimiter == null ? DEFAULT_DELIMITER : listDelimiter;
    }

    public void setListDelimiter(String listDelimiter)
    {
        this.listDelimiter = listDelimiter;
    }


    public boolean isLiteral()
    {
        return literal == null ? false : literal.booleanValue();
    }

    public void setLiteral(Boolean literal)
    {
        this.literal = literal;
    }


    public String getDefault()
    {
        // There is no fallback; null when no default was given.
        return defaultValue;
    }

    public void setDefault(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }


    /**
     * Unset reads as false.
     */
    public boolean isFileSystemPath()
    {
        return fileSystemPath == null ? false : fileSystemPath.booleanValue();
    }

    public void setFileSystemPath(Boolean fileSystemPath)
    {
        this.fileSystemPath = fileSystemPath;
    }

}

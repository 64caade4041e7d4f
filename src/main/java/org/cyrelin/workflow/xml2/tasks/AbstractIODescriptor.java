/*
 * Base for JAXB-mapped input and output descriptors. It adds a required level, a file separator
 * and a plurality to the name and flag kept by AbstractDescriptor. These three fields stay null
 * until set, and each getter substitutes a default: MUST, a single space, or SINGLE. mustBeDefined
 * and isRequired both read through getRequired, so an unset level behaves as MUST.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.enumerations.IORequired;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ioDescriptor")
public abstract class AbstractIODescriptor extends AbstractDescriptor implements IODescriptor
{
    /**
     * Controls whether this object is "required".  Defaults to
     * <code>IORequired.MUST</code>.
     */
    @XmlAttribute
    protected IORequired required;
    
    
    /**
     * When the fileset contains multiple files, this is the string
     * inserted between them when constructing command lines etc.
     * Defaults to a single space.
     */
    @XmlAttribute
    protected String fileSeparator;
    
    /**
     * How many files to expect.  Defaults to a single file.
     */
    @XmlAttribute
    protected Fileset plurality;
    
    
    protected AbstractIODescriptor()
    {
    }
    
    protected AbstractIODescriptor(String name)
    {
        this(name, null, null);
    }
    
    protected AbstractIODescriptor(String name, String flag)
    {
        this(name, flag, null);
    }
    
    protected AbstractIODescriptor(String name, Fileset plurality)
    {
        this(name, null, plurality);
    }
    
    /**
     * Name and flag go through AbstractDescriptor, where setName throws IllegalArgumentException
     * for a null or empty name; plurality is stored as given, null included.
     */
    protected AbstractIODescriptor(String name, String flag, Fileset plurality)
    {
        super(name, flag);
        this.plurality = plurality;
    }
    
    
    @Override
    public IORequired getRequired()
    {
        return required == null ? IORequired.MUST : required;
    }

    @Override
    public void setRequired(IORequired required)
    {
        this.required = required;
    }
    
    @Override
    public boolean isRequired(IORequired minimumRequired)
    {
        // Delegates the level comparison to IORequired, after getRequired has applied the MUST
        // default.
        return getRequired().isRequired(minimumRequired);
    }

    
    @Override
    public boolean mustBeDefined()
    {
        // Any level other than OPTIONAL, including the MUST default for an unset field, means the
        // descriptor must be defined.
        return getRequired() != IORequired.OPTIONAL;
    }

    
    @Override
    public String getFileSeparator()
    {
        return fileSeparator == null ? DEFAULT_SEPARATOR : fileSeparator;
    }
    
    @Override
    public void setFileSeparator(String value)
    {
        fileSeparator = value;
    }
    
    
    @Override
    public Fileset getPlurality()
    {
        return plurality == null ? Fileset.SINGLE : plurality;
    }
    
    @Override
    public void setPlurality(Fileset value)
    {
        this.plurality = value;
    }
}

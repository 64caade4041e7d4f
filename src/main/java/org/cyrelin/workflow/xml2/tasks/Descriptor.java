package org.cyrelin.workflow.xml2.tasks;

/**
 * Accessors common to argument and input/output descriptors. Where a member says "see the property
 * of the same name", the rule is on the like-named field of AbstractDescriptor. There, getters for
 * optional settings return a default rather than null; for example, the flag separator falls back
 * to DEFAULT_SEPARATOR.
 */
public interface Descriptor
{
    /**
     * Default separator, a single space.
     */
    static final String DEFAULT_SEPARATOR = " ";
    
    /**
     * The descriptor type.
     * @return  the <code>DescriptorType</code> of this descriptor.
     */
    DescriptorType getDescriptorType();

    
    /**
     * Whether this argument/input must be defined or given a value.
     * @return  boolean
     */
    boolean mustBeDefined();

    /**
     * See the property of the same name.
     */
    public String getDescription();
    
    /**
     * See the property of the same name.
     */
    public void setDescription(String value);
    
    
    /**
     * See the property of the same name.
     */
    public String getFlag();
    
    /**
     * See the property of the same name.
     */
    public void setFlag(String triggerCharacter);

    /**
     * Whether this parameter has a <code>flag</code> value defined.
     * @return  true if the flag is neither null nor empty, otherwise false
     */
    public boolean hasFlag();
    
    /**
     * See the property of the same name.
     */
    public String getFlagSeparator();
    
    /**
     * See the property of the same name.
     */
    public void setFlagSeparator(String value);

    /**
     * See the property of the same name.
     */
    public boolean repeatFlag();

    /**
     * See the property of the same name.
     */
    public void setRepeatFlag(Boolean repeatFlag);
   
    
    /**
     * See the property of the same name.
     */
    public String getName();
    
    /**
     * See the property of the same name.
     */
    public void setName(String name);
    
    /**
     * See the property of the same name.
     */
    public boolean isQuoted();
    
    /**
     * See the property of the same name.
     */
    public void setQuoted(Boolean quote);
    
    /**
     * See the property of the same name.
     */
    public boolean isGenerated();
    
    /**
     * See the property of the same name.
     */
    public void setGenerated(boolean value);
}

package org.cyrelin.workflow.xml2.tasks;

import org.cyrelin.workflow.xml2.enumerations.IORequired;

/**
 * Adds a required level and a plurality to the multi-file contract. In AbstractIODescriptor, unset
 * values read as MUST and SINGLE.
 */
public interface IODescriptor extends MultiFileDescriptor
{
    /**
     * See the property of the same name.
     */
    public IORequired getRequired();
    
    /**
     * See the property of the same name.
     */
    public void setRequired(IORequired required);
    
    /**
     * Whether this parameter is required at
     * least at the given level.
     * @param required  the <code>IORequired</code> to check
     * @return          true if this level or higher
     */
    public boolean isRequired(IORequired required);
    
    /**
     * See the property of the same name.
     */
    public Fileset getPlurality();
    
    /**
     * See the property of the same name.
     */
    public void setPlurality(Fileset value);
}

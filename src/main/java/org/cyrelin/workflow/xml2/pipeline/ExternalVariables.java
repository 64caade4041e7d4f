/*
 * Holds one external variable source for the pipeline configuration: the path is the element's
 * text content and mandatory is an optional attribute.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Definition of an external source of variable data that is added into the
 * pipeline configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "externalVariables")
public class ExternalVariables
{
    @XmlValue
    protected String path;
    
    @XmlAttribute
    protected Boolean mandatory;
    
    public ExternalVariables()
    {
        super();
    }
    
    public ExternalVariables(String path)
    {
        super();
        setPath(path);
    }
    
    /**
     * Passing a null mandatory leaves the attribute unset, which isMandatory reads as true.
     */
    public ExternalVariables(String path, Boolean mandatory)
    {
        super();
        setPath(path);
        setMandatory(mandatory);
    }
    
    public String getPath()
    {
        return path;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }
    
    /**
     * An unset mandatory attribute counts as true, so a source is required unless the XML sets it
     * to false.
     */
    public boolean isMandatory()
    {
        return mandatory == null ? true : mandatory;
    }
    
    public void setMandatory(Boolean mandatory)
    {
        this.mandatory = mandatory;
    }
}

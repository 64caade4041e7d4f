package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Version extraction using a specified file.
 * <p>
 * The version is extracted from the name of the file
 * at <code>path</code> using the supplied pattern.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileVersion")
public class FileVersion extends ProgramVersion
{
    /**
     * Path to the file to get the version out of.
     */
    @XmlElement
    protected String path;
    
    /**
     * Pattern to match against the name of the file.
     */
    @XmlElement(name = "name")
    protected RegularExpressionExtraction namePattern;

    
    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public FileVersion()
    {
        super();
    }

    public FileVersion(String product)
    {
        super(product);
    }

    /**
     * The template argument is stored as the path unchanged.
     */
    public FileVersion(String product, String template, String pattern)
    {
        super(product);
        setPath(template);
        this.namePattern = new RegularExpressionExtraction(pattern);
    }

    /**
     * Must delegate first: the three-argument constructor creates namePattern, which setGroup is
     * then called on.
     */
    public FileVersion(String product, String template, String pattern, int versionGroup)
    {
        this(product, template, pattern);
        namePattern.setGroup(versionGroup);
    }

    
    public String getPath()
    {
        return path;
    }

    public void setPath(String template)
    {
        this.path = template;
    }

    
    /**
     * This is the field bound to the XML element "name".
     */
    public RegularExpressionExtraction getFilenamePattern()
    {
        return namePattern;
    }

    public void setFilenamePattern(RegularExpressionExtraction extraction)
    {
        this.namePattern = extraction;
    }
}

package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Where and in which format the versions of the software used by a run are written. The file
 * name is the element text; the format attribute is omitted while it is null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionsFile")
public class VersionsFile
{
    @XmlValue
    protected String file;

    /**
     * Null while unset, so no format attribute is written. getFormat() supplies TEXT.
     */
    @XmlAttribute
    protected VersionsFileFormat format;

    public VersionsFile()
    {
    }

    /**
     * @param file The name of the versions file.
     * @param format The file format, or null for the default.
     */
    public VersionsFile(String file, VersionsFileFormat format)
    {
        this.file = file;
        // A null format is kept, not turned into TEXT, so the attribute stays out of the written
        // XML.
        this.format = format;
    }

    /**
     * Gets the name of the versions file.
     * @return
     * The file name.
     */
    public String getFile()
    {
        return file;
    }

    /**
     * Gets the format of the versions file.
     * @return
     * The format; {@link VersionsFileFormat#TEXT} when none has been set.
     */
    public VersionsFileFormat getFormat()
    {
        return format == null ? VersionsFileFormat.TEXT : format;
    }
}

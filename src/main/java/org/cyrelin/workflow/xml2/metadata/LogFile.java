package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Fields stay null when unset, so JAXB omits the matching attribute. The getters supply defaults
 * instead of storing them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logFile")
public class LogFile
{
    @XmlValue
    protected String file;
    @XmlAttribute
    protected Boolean enhanced;
    /**
     * Written as the detail attribute, not as level.
     */
    @XmlAttribute(name = "detail")
    protected LogLevel level;

    public LogFile()
    {
    }

    public LogFile(String file)
    {
        // Null enhanced and level leave both attributes out; they read back as false and NORMAL.
        this(file, null, null);
    }

    public LogFile(String file, Boolean enhanced)
    {
        this(file, enhanced, null);
    }

    public LogFile(String file, LogLevel level)
    {
        this(file, null, level);
    }

    public LogFile(String file, Boolean enhanced, LogLevel level)
    {
        this.file = file;
        this.enhanced = enhanced;
        this.level = level;
    }

    /**
     * Gets the value of the file property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getFile()
    {
        return file;
    }

    /**
     * Sets the value of the file property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setFile(String value)
    {
        this.file = value;
    }

    /**
     * Gets the value of the enhanced property. This will default to
     * false.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public boolean isEnhanced()
    {
        // Null reads as false, but the field stays null, so the attribute is still omitted when
        // written.
        return enhanced == null ? false : enhanced;
    }

    /**
     * Sets the value of the enhanced property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setEnhanced(Boolean value)
    {
        this.enhanced = value;
    }

    /**
     * Gets the value of the level property. This will default to
     * {@link LogLevel#NORMAL} when no value has been specifically set.
     *
     * @return
     *     possible object is
     *     {@link LogLevel }
     *
     */
    public LogLevel getLevel()
    {
        return level == null ? LogLevel.NORMAL : level;
    }

    /**
     * Sets the value of the level property. Setting null makes the
     * level default to {@link LogLevel#NORMAL}.
     *
     * @param value
     *     allowed object is
     *     {@link LogLevel }
     *
     */
    public void setLevel(LogLevel value)
    {
        this.level = value;
    }
}

package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The file a summary of a run is written to. The file name is the element text; the
 * <code>errorsOnly</code> and <code>fullOnly</code> attributes limit what is written and are
 * omitted while they are null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryFile")
public class SummaryFile
{
    /**
     * The file name is the element text; the two flags are attributes beside it.
     */
    @XmlValue
    protected String file;

    /**
     * Kept as a Boolean so an unset flag stays null and no attribute is written. Read it through
     * isErrorsOnly().
     */
    @XmlAttribute
    protected Boolean errorsOnly;

    @XmlAttribute
    protected Boolean fullOnly;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public SummaryFile()
    {
    }

    /**
     * @param file The name of the summary file.
     * @param errorsOnly Whether only errors are summarised, or null for the default (false).
     * @param fullOnly Whether only the full summary is written, or null for the default (false).
     */
    public SummaryFile(String file, Boolean errorsOnly, Boolean fullOnly)
    {
        this.file = file;
        this.errorsOnly = errorsOnly;
        // Null flags are stored as given, not turned into false, so they stay out of the written
        // XML.
        this.fullOnly = fullOnly;
    }

    /**
     * Gets the name of the summary file.
     * @return
     * The file name.
     */
    public String getFile()
    {
        return file;
    }

    /**
     * Gets whether only errors are summarised.
     * @return
     * The flag; false when it has not been set.
     */
    public boolean isErrorsOnly()
    {
        return errorsOnly == null ? false : errorsOnly.booleanValue();
    }

    /**
     * Gets whether only the full summary is written.
     * @return
     * The flag; false when it has not been set.
     */
    public boolean isFullOnly()
    {
        return fullOnly == null ? false : fullOnly.booleanValue();
    }
}

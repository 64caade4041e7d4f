package org.cyrelin.workflow.xml2.metadata;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.util.StringUtils;

/**
 * propOrder fixes the order of child elements when marshalling. Changing it changes the XML that
 * is written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metaData", propOrder = {
    "mode",
    "pipeline",
    "tempDirectory",
    "jobOutputDirectory",
    "maximumTaskThreads",
    "summaryFile",
    "versionsFile",
    "logFile",
    "taskDirectories",
    "modeConfigurations",
    "notifications",
    "variables",
    "modeVariables",
    "specifications",
    "specialisationSets"
})
@XmlRootElement(name = "metadata")
public class MetaData
    extends MetaDefinitionRefinement
{
    // On unmarshalling, the adapter trims the value and collapses inner whitespace runs to one
    // space. For example, "  fast  run " becomes "fast run".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String mode;

    // No default value for this.
    @XmlElement(required = true)
    protected String pipeline;

    //no default value for this.
    protected String tempDirectory;
    protected String jobOutputDirectory;

    // The XML element is maxTaskThreads, not the field name.
    @XmlElement(name = "maxTaskThreads")
    @Deprecated
    protected Integer maximumTaskThreads;

    protected SummaryFile summaryFile;

    protected VersionsFile versionsFile;

    protected LogFile logFile;

    // A null list writes no wrapper element. Once a getter has created an empty list, an empty
    // wrapper is written instead.
    @XmlElementWrapper(name = "taskDirectories")
    @XmlElement(name = "directory")
    protected List<String> taskDirectories;

    @XmlElementWrapper(name = "executionConfiguration")
    @XmlElement(name = "execution")
    protected List<ModeSpecific> modeConfigurations;

    // Each entry appears as a variables element inside the modeVariables wrapper.
    @XmlElementWrapper(name = "modeVariables")
    @XmlElement(name = "variables")
    protected List<ModeSpecific> modeVariables;

    @XmlElementWrapper(name = "notifications")
    @XmlElement(name = "notification")
    protected List<Notification> notifications;

    // Not part of the XML; records the location of the metadata file
    // for resolving paths of inclusions.
    protected transient URI metaFileURI;


    // A fixed identifier; every metadata instance reports the same value.
    @Override
    @Deprecated
    public String getIdentifier()
    {
        return "metadata";
    }

    /**
     * Always returns true for metadata.
     *
     * @return True.
     */
    @Override
    public boolean isActive()
    {
        // Metadata is never treated as inactive.
        return true;
    }

    /**
     * Gets the value of the mode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMode()
    {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMode(String value)
    {
        // A value set here is written as-is; whitespace collapsing applies only when reading XML.
        this.mode = value;
    }

    /**
     * Gets the value of the pipeline property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPipeline()
    {
        return pipeline;
    }

    /**
     * Sets the value of the pipeline property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPipeline(String value)
    {
        this.pipeline = value;
    }

    /**
     * Gets the value of the tempDirectory property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTempDirectory()
    {
        return tempDirectory;
    }

    /**
     * Sets the value of the tempDirectory property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTempDirectory(String value)
    {
        this.tempDirectory = value;
    }

    /**
     * Gets the value of the jobOutputDirectory property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getJobOutputDirectory()
    {
        return jobOutputDirectory;
    }

    /**
     * Sets the value of the jobOutputDirectory property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setJobOutputDirectory(String value)
    {
        this.jobOutputDirectory = value;
    }

    /**
     * Gets the value of the maximumTaskThreads property.
     *
     * This property is deprecated.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    @Deprecated
    public Integer getMaximumTaskThreads()
    {
        return maximumTaskThreads;
    }

    /**
     * Sets the value of the maximumTaskThreads property.
     *
     * This property is deprecated.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    @Deprecated
    public void setMaximumTaskThreads(Integer value)
    {
        this.maximumTaskThreads = value;
    }

    /**
     * Gets the value of the taskDirectories property.
     *
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the taskDirectories property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTaskDirectories().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     * @return
     *     The value of the taskDirectories property.
     */
    public List<String> getTaskDirectories()
    {
        // Created on first access so callers can add to the live list. After that, an empty
        // wrapper element appears when marshalling.
        if (taskDirectories == null)
        {
            taskDirectories = new ArrayList<String>();
        }
        return taskDirectories;
    }

    /**
     * Gets the value of the summaryFile property.
     *
     * @return
     *     possible object is
     *     {@link SummaryFile }
     *     
     */
    public SummaryFile getSummaryFile()
    {
        return summaryFile;
    }

    /**
     * Sets the value of the summaryFile property.
     *
     * @param value
     *     allowed object is
     *     {@link SummaryFile }
     *     
     */
    public void setSummaryFile(SummaryFile value)
    {
        this.summaryFile = value;
    }

    /**
     * Sets the name of the summary file. This will create a new summary
     * file definition object, <code>errorsOnly</code> and
     * <code>fullOnly</code> attributes will be set to null.
     *
     * @param summaryFile The summary filename, or null to set no
     * summary file. If this is an empty or null string then
     * no summary file will be set.
     */
    public void setSummaryFile(String summaryFile)
    {
        setSummaryFile(summaryFile, null, null);
    }

    /**
     * Sets the name of the summary file. This will create a new summary
     * file definition object.
     *
     * @param summaryFile The summary filename, or null to set no
     * summary file. If this is an empty or null string then
     * <code>errorsOnly</code> and <code>fullOnly</code> will
     * be ignored, and no summary file will be set.
     * @param errorsOnly The errors only flag of the summary file.
     * Ignored if summary file name is empty or null.
     * @param fullOnly The full only flag of the summary file.
     * Ignored if summary file name is empty or null.
     */
    public void setSummaryFile(String summaryFile, Boolean errorsOnly,
                               Boolean fullOnly)
    {
        // Spring's isEmpty treats null and the empty string alike. A whitespace-only name such as
        // " " is not empty and still creates a SummaryFile.
        this.summaryFile = StringUtils.isEmpty(summaryFile)
                ? null : new SummaryFile(summaryFile, errorsOnly, fullOnly);
    }

    /**
     * Gets the details of how and where to output versions of processes and
     * tools in the pipeline. This can be null if versions are not to be
     * recorded.
     *
     * @return The file handler object, or null if no versions file is required.
     */
    public VersionsFile getVersionsFile()
    {
        return versionsFile;
    }

    /**
     * Sets where to output versions of processes and tools in the pipeline.
     * Setting this as null will mean that no versions file is output.
     *
     * @param versionsFile The versions file definition or null to set no versions file.
     */
    public void setVersionsFile(VersionsFile versionsFile)
    {
        this.versionsFile = versionsFile;
    }

    /**
     * Sets where to place output versions of processes and tools in the
     * pipeline.
     *
     * @param fileName The versions filename, or null to set no versions file.
     */
    public void setVersionsFile(String fileName)
    {
        setVersionsFile(fileName, null);
    }

    /**
     * Sets where to place output versions of processes and tools in the
     * pipeline.
     *
     * @param fileName The versions filename, or null to set no versions file. If the
     * name is empty or null then no versions file will be specified.
     * @param format The file format. This can be null.
     */
    public void setVersionsFile(String fileName, VersionsFileFormat format)
    {
        // Same rule as setSummaryFile: a null or empty name clears the versions file rather than
        // storing a blank name.
        this.versionsFile = StringUtils.isEmpty(fileName)
                ? null : new VersionsFile(fileName, format);
    }

    /**
     * Gets the details of how much workflow log messages to output and where
     * to place them. This can be null if logging is to be managed solely
     * by application configuration.
     * 
     * @return The file handler object, or null if no log file is required.
     */
    public LogFile getLogFile()
    {
        return logFile;
    }

    /**
     * Sets how much workflow log messages to output and where to place them.
     * Setting this as null will mean that no workflow log file is specified.
     * 
     * @param logFile The log file definition or null to set no log file.
     */
    public void setLogFile(LogFile logFile)
    {
        this.logFile = logFile;
    }

    /**
     * Sets how much workflow log messages to output and where to place them.
     * 
     * @param fileName The log file name, or null to produce no log file.
     */
    public void setLogFile(String fileName)
    {
        // Null enhanced and level read back as an enhanced flag of false and level NORMAL.
        setLogFile(fileName, null, null);
    }

    /**
     * Sets how much workflow log messages to output and where to place them.
     * 
     * @param fileName The log filename, or null to produce no log file.
     * @param enhanced True for an enhanced log file, false for standard.
     * Ignored if the log file name is empty or null.
     * @param level The log level, or null to default to {@link LogLevel#NORMAL}.
     * Ignored if the log file name is empty or null.
     */
    public void setLogFile(String fileName, Boolean enhanced,
                           LogLevel level)
    {
        // A non-empty name always replaces the whole LogFile, discarding any settings on the
        // previous one.
        logFile = StringUtils.isEmpty(fileName)
            ? null : new LogFile(fileName, enhanced, level);
    }

    /**
     * Gets the value of the modeConfigurations property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the modeConfigurations property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getModeConfigurations().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link org.cyrelin.workflow.xml2.metadata.ModeSpecific }
     *
     */
    public List<ModeSpecific> getModeConfigurations()
    {
        if (modeConfigurations == null)
        {
            modeConfigurations = new ArrayList<ModeSpecific>();
        }
        return modeConfigurations;
    }

    /**
     * Gets the configuration for the given process mode,
     * or null if not configured.
     *
     * @param mode The process mode to get the configuration of.
     * @return The configuration, or null if none is present.
     */
    public ModeSpecific getModeConfiguration(String mode)
    {
        // Lookup only; this never adds a configuration.
        return getModeConfiguration(mode, false);
    }

    /**
     * Gets the value of the modeConfiguration property for the given process mode.
     *
     * @param mode The process mode to get the configuration of.
     * @param create If true, a new empty mode configuration is added
     * if one with the given mode does not exist. If there is already
     * a configuration with the given mode, it will be returned and
     * the flag will have no other effect.
     * @return The configuration for the mode, or null if none exists
     * and the create flag is false.
     */
    public ModeSpecific getModeConfiguration(String mode, boolean create)
    {
        // Calling the getter initialises the list, so the add below can use the field directly.
        // The first configuration with a matching mode wins.
        for (ModeSpecific config : getModeConfigurations())
        {
            // A null mode argument never matches. A stored entry whose getMode() returns null
            // makes this throw NullPointerException.
            if (config.getMode().equals(mode))
            {
                return config;
            }
        }

        if (create)
        {
            // Appended to the live list, so it is marshalled with the rest. A later call with the
            // same mode returns it rather than adding another.
            ModeSpecific config = new ModeSpecific(mode);
            modeConfigurations.add(config);
            return config;
        }

        return null;
    }

    /**
     * Gets the value of the modeVariables property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This
     * is why there is not a <CODE>set</CODE> method for the modeVariables property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getModeVariables().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link org.cyrelin.workflow.xml2.metadata.ModeSpecific }
     *
     */
    public List<ModeSpecific> getModeVariables()
    {
        if (modeVariables == null)
        {
            modeVariables = new ArrayList<ModeSpecific>();
        }
        return modeVariables;
    }

    /**
     * Gets the value of the modeVariables property for the given process mode.
     *
     * @param mode The process mode to get the modeVariables for.
     * @return The modeVariables for the mode, or null if none exists.
     */
    public ModeSpecific getModeVariables(String mode)
    {
        return getModeVariables(mode, false);
    }

    /**
     * Gets the value of the modeVariables property for the given process mode.
     *
     * @param mode The process mode to get the modeVariables for.
     * @param create If true, a new empty mode variables block is added
     * if one with the given mode does not exist. If there is already
     * some modeVariables with the given mode, it will be returned and
     * the flag will have no other effect.
     * @return The modeVariables for the mode, or null if none exists
     * and the create flag is false.
     */
    public ModeSpecific getModeVariables(String mode, boolean create)
    {
        // The getter initialises the list before the add below uses the field directly. The first
        // entry with a matching mode wins, and null modes behave as in getModeConfiguration.
        for (ModeSpecific vars : getModeVariables())
        {
            if (vars.getMode().equals(mode))
            {
                return vars;
            }
        }

        if (create)
        {
            // Appended to the live list; later calls with the same mode return this entry.
            ModeSpecific vars = new ModeSpecific(mode);
            modeVariables.add(vars);
            return vars;
        }

        return null;
    }

    /**
     * Gets the value of the notifications property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the notifications property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNotifications().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link org.cyrelin.workflow.xml2.metadata.Notification }
     *
     */
    public List<Notification> getNotifications()
    {
        if (notifications == null)
        {
            notifications = new ArrayList<Notification>();
        }
        return notifications;
    }

    // Not marshalled, so an unmarshalled instance has null here until it is set explicitly.
    public URI getMetaFileURI()
    {
        return metaFileURI;
    }

    public void setMetaFileURI(URI metaFileURI)
    {
        this.metaFileURI = metaFileURI;
    }
}

package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Version extraction using an external program.
 * <p>
 * The version of the program is taken from the output
 * of running its <b>executable</b>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "externalProgramVersion", propOrder = {"executable", "extraction"})
public class ExternalProgramVersion extends ProgramVersion
{
    /**
     * Extract the version from the standard error stream
     * instead of standard output.  Defaults to false.
     */
    @XmlAttribute
    protected Boolean stderr;
    
    /**
     * The exit code expected from a successful run.  Defaults
     * to zero.
     */
    @XmlAttribute
    protected Integer exitCode;
    
    /**
     * The command to get the version.
     */
    @XmlElement(required = true)
    protected String executable;
    
    /**
     * An object that extracts a version token from
     * the output of the executable.
     */
    @XmlElement
    protected ProgramVersionExtraction extraction;


    // JAXB needs a no-argument constructor to unmarshal this type.
    public ExternalProgramVersion()
    {
        super();
    }

    public ExternalProgramVersion(String toolname)
    {
        super(toolname);
    }

    // extraction is left null.
    public ExternalProgramVersion(String toolname, String executable)
    {
        super(toolname);
        this.executable = executable;
    }

    
    public boolean isStderr()
    {
        // Unset reads as false, so standard output is used.
        return stderr == null ? false : stderr.booleanValue();
    }

    public void setStderr(Boolean stderr)
    {
        this.stderr = stderr;
    }


    public int getExitCode()
    {
        // Unset reads as 0, the conventional success status.
        return exitCode == null ? 0 : exitCode.intValue();
    }

    public void setExitCode(Integer exitCode)
    {
        this.exitCode = exitCode;
    }


    // Required in the XML, but nothing here enforces it; null after the one-argument constructor.
    public String getExecutable()
    {
        return executable;
    }

    public void setExecutable(String executable)
    {
        this.executable = executable;
    }


    public ProgramVersionExtraction getExtraction()
    {
        return extraction;
    }

    public void setExtraction(ProgramVersionExtraction extraction)
    {
        this.extraction = extraction;
    }
}

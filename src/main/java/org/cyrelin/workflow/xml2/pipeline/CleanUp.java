package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A rule to remove files or directories once a task or the pipeline has run
 * ({@code <remove successOnly="..." force="...">path</remove>} in a {@code cleanup} block).
 * <p>
 * The path may contain pipeline variables and is matched as a wild card pattern.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cleanUp")
public class CleanUp
{
    /**
     * No adapter is used, so whitespace around the path is kept exactly as written.
     */
    @XmlValue
    protected String path;

    /**
     * Unset means true, so by default files are removed only after success.
     */
    @XmlAttribute
    protected Boolean successOnly;

    /**
     * Unset means false.
     */
    @XmlAttribute
    protected Boolean force;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public CleanUp()
    {
    }

    /**
     * Get the path or wild card pattern of the files to remove.
     * @return The path pattern.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Test whether the files are removed only when the task or pipeline succeeded.
     * @return The flag; {@code true} when unset.
     */
    public boolean isSuccessOnly()
    {
        return successOnly == null ? true : successOnly.booleanValue();
    }

    /**
     * Test whether removal is forced: files and directories are made readable and
     * writable by their owner before they are removed.
     * @return The flag; {@code false} when unset.
     */
    public boolean isForce()
    {
        return force == null ? false : force.booleanValue();
    }
}

package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The resource requirements block of a task ({@code resources}) or the
 * pipeline-wide defaults ({@code defaultResources}), for example
 * {@code <resources memory="128" maximumMemory="1024" processors="2" wallTime="3600"/>}.
 * <p>
 * Each setting may be left out: a task's setting wins over the pipeline's default,
 * and where neither gives one the task monitor's own value is used.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resources")
public class Resources
{
    /** The memory a job starts with, in megabytes. */
    @XmlAttribute
    protected Integer memory;

    /** The most memory a job may be given when it runs out, in megabytes. */
    @XmlAttribute
    protected Integer maximumMemory;

    /** The number of processors a job needs. */
    @XmlAttribute
    protected Integer processors;

    /** The wall time a job needs, in seconds. */
    @XmlAttribute
    protected Integer wallTime;

    /**
     * Create an empty block.
     */
    public Resources()
    {
    }

    /**
     * Each getter returns null for an attribute that was left out. Callers rely on null to fall
     * back to the pipeline default and then the monitor's value. No range or
     * memory-versus-maximumMemory check is made here.
     */
    public Integer getMemory()
    {
        return memory;
    }

    public Integer getMaximumMemory()
    {
        return maximumMemory;
    }

    public Integer getProcessors()
    {
        return processors;
    }

    public Integer getWallTime()
    {
        return wallTime;
    }
}

package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The resource requirements block of a task ({@code resources}) or the
 * pipeline-wide defaults ({@code defaultResources}).
 * <p>
 * The block currently carries no settings: the processors, wall time and memory
 * a job gets are decided by the task monitors of the execution mode.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resources")
public class Resources
{
    /**
     * Create an empty block.
     */
    public Resources()
    {
    }
}

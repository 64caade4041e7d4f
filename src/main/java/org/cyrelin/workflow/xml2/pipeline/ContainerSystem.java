package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The container systems a task's command can be run through.
 *
 * @see Container#getSystem()
 */
@XmlEnum
public enum ContainerSystem
{
    /**
     * These lower-case values are the only ones the system attribute maps to.
     */
    @XmlEnumValue("docker")
    DOCKER,

    @XmlEnumValue("singularity")
    SINGULARITY
}

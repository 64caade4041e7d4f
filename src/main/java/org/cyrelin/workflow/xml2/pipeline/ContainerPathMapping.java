package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One directory of the host that is made visible inside a container
 * ({@code <pathMapping hostPath="..." containerPath="..."/>}).
 * <p>
 * Both paths may contain pipeline variables. An empty container path means
 * the directory appears at the same path inside the container.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "containerPathMapping")
public class ContainerPathMapping
{
    /**
     * Required in the schema only; without validation JAXB leaves it null when the attribute is
     * absent.
     */
    @XmlAttribute(required = true)
    protected String hostPath;

    /**
     * Null or empty means the host path is also used inside the container.
     */
    @XmlAttribute
    protected String containerPath;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public ContainerPathMapping()
    {
    }

    /**
     * Get the path on the host.
     * @return The host path.
     */
    public String getHostPath()
    {
        return hostPath;
    }

    /**
     * Get the path the host directory has inside the container.
     * @return The container path, or {@code null} if it is the same as the host path.
     */
    public String getContainerPath()
    {
        // Returned raw; no substitution of the host path is made here.
        return containerPath;
    }
}

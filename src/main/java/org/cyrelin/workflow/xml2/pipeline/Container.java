package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A container image in which the commands of tasks can run.
 * <p>
 * A pipeline declares its containers in its {@code containers} block, and a task
 * refers to one through its {@code container} attribute, which names the container's
 * {@code id}. For example:
 * </p>
 * <pre>
 * &lt;container id="tools" system="docker" imageInfo="example/tools:1.2"&gt;
 *   &lt;pathMapping hostPath="${dataDir}" containerPath="/data"/&gt;
 * &lt;/container&gt;
 * </pre>
 * <p>
 * The image information is a Docker image tag or the path to a Singularity image,
 * and may contain pipeline variables. The host's temporary directory is always
 * made available in the container, at {@code containerTemp} ({@code /tmp} if unset).
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "container", propOrder = { "pathMappings" })
public class Container
{
    // Typed as an XML Name in the schema and whitespace-collapsed. Tasks refer to the container by
    // this exact value.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String id;

    // JAXB does not enforce required unless the document is validated against the schema, so this
    // can be null.
    @XmlAttribute(required = true)
    protected ContainerSystem system;

    // No adapter is used, so the value is kept as written, pipeline variables included.
    @XmlAttribute(required = true)
    protected String imageInfo;

    // Left null when unset; this class does not substitute /tmp.
    @XmlAttribute
    protected String containerTemp;

    // Null when there are no pathMapping elements. Read it through getPathMappings().
    @XmlElement(name = "pathMapping")
    protected List<ContainerPathMapping> pathMappings;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public Container()
    {
    }

    /**
     * Get the identifier tasks use to refer to this container.
     * @return The container identifier.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Get the container system that runs this container.
     * @return The container system.
     */
    public ContainerSystem getSystem()
    {
        return system;
    }

    /**
     * Get the image: a Docker image tag or the path of a Singularity image.
     * @return The image information, possibly containing pipeline variables.
     */
    public String getImageInfo()
    {
        return imageInfo;
    }

    /**
     * Get the path inside the container where the host's temporary directory appears.
     * @return The container's temporary directory, or {@code null} if not set.
     */
    public String getContainerTemp()
    {
        return containerTemp;
    }

    /**
     * Get the host directories to make visible inside the container.
     * @return The path mappings. Never null.
     */
    public List<ContainerPathMapping> getPathMappings()
    {
        if (pathMappings == null)
        {
            // Created on demand, so mappings added to the returned list stay in the container.
            pathMappings = new ArrayList<>();
        }
        return pathMappings;
    }

    @Override
    public String toString()
    {
        // The path mappings and containerTemp are left out of the text.
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("id", id);
        builder.append("system", system);
        builder.append("imageInfo", imageInfo);
        return builder.toString();
    }
}

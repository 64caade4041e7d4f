package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Settings in the meta data for one task of the pipeline, named by the <code>task</code>
 * attribute, that override those of the task itself for this run. Unset attributes are null and
 * leave the task's own setting in force.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resourceSpecification")
public class ResourceSpecification
{
    /**
     * The name of the pipeline task this applies to.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String task;

    /**
     * Whether the task's jobs write a log file.
     */
    @XmlAttribute
    protected Boolean log;

    public ResourceSpecification()
    {
    }

    /**
     * Gets the name of the pipeline task these settings apply to.
     * @return
     * The task name.
     */
    public String getTask()
    {
        // Collapsed on reading, so lookups by task name compare against the trimmed,
        // whitespace-collapsed name.
        return task;
    }

    /**
     * Gets whether the task is logged.
     * @return
     * The logging flag, or null if the task's own setting applies.
     */
    public Boolean isLogged()
    {
        // Boxed so that null can mean the task's own setting applies. Unboxing the result
        // directly, e.g. if (spec.isLogged()), throws NullPointerException when the attribute is
        // unset.
        return log;
    }
}

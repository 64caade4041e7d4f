package org.cyrelin.workflow.xml2.pipeline;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code conditions} block of a task: the {@link TaskCondition}s that decide at
 * run time whether the task is required or optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taskConditions")
public class TaskConditions implements Iterable<TaskCondition>
{
    /**
     * Each child element name selects the kind of condition. Kinds may be mixed, and the
     * list keeps document order.
     */
    @XmlElements({
        // The child's element name alone picks the subclass, so each name here must match the name
        // used for that kind in the XML.
        @XmlElement(name = "whenOn",         type = WhenOnCondition.class),
        @XmlElement(name = "whenOff",        type = WhenOffCondition.class),
        @XmlElement(name = "whenDefined",    type = WhenDefinedCondition.class),
        @XmlElement(name = "whenNotDefined", type = WhenNotDefinedCondition.class),
        @XmlElement(name = "whenEqual",      type = WhenEqualCondition.class),
        @XmlElement(name = "whenNotEqual",   type = WhenNotEqualCondition.class)
    })
    protected List<TaskCondition> conditions;

    /**
     * Create an empty block.
     */
    public TaskConditions()
    {
    }

    /**
     * The field is null until a condition is unmarshalled or added. It is created here so callers
     * never get null.
     */
    private List<TaskCondition> getConditions()
    {
        if (conditions == null)
        {
            conditions = new LinkedList<>();
        }
        return conditions;
    }

    /**
     * Add a condition to the end of the block.
     * @param condition The condition to add.
     */
    public void add(TaskCondition condition)
    {
        getConditions().add(condition);
    }

    /**
     * Test whether the block holds no conditions. This never creates the list.
     * @return {@code true} if there are no conditions.
     */
    public boolean isEmpty()
    {
        // This reads the field directly so that testing an absent block does not create the list.
        return conditions == null ? true : conditions.isEmpty();
    }

    @Override
    public Iterator<TaskCondition> iterator()
    {
        // Iterating creates the list if it is absent.
        return getConditions().iterator();
    }
}

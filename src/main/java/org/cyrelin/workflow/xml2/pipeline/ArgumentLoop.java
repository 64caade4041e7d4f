package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A task that runs its subtasks once for each value of one of its (list)
 * arguments, making the current value available as the loop variable.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "argumentLoop")
public class ArgumentLoop extends LoopingTask
{
    /**
     * Mapped from the loopArgument attribute. Whitespace is collapsed, so padding around the name
     * is dropped.
     */
    @XmlAttribute(name = "loopArgument")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String loopArgumentName;

    /**
     * Neither attribute is required in the mapping, so either getter may return null.
     */
    @XmlAttribute(name = "loopVar")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String loopVar;

    /**
     * Create a new, empty argument loop.
     */
    public ArgumentLoop()
    {
        super();
    }

    /**
     * Get the name of the argument whose values are looped over.
     * @return The argument name.
     */
    public String getLoopArgumentName()
    {
        return loopArgumentName;
    }

    /**
     * Get the name of the variable that holds the current value in each iteration.
     * @return The loop variable name.
     */
    public String getLoopVar()
    {
        return loopVar;
    }
}

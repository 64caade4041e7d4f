package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;

/**
 * An argument of a pipeline task: a value passed to the task's program.
 * <p>
 * Several {@code arg} elements with the same name give the values of a list
 * argument. An escaped value has its Java escapes (such as {@code \t}) turned
 * into the characters they stand for before variables are expanded.
 * </p>
 * <pre>
 * &lt;arg name="threads"&gt;${task.processors}&lt;/arg&gt;
 * &lt;arg name="chromosomes" listDelimiter=";"&gt;chr1;chr2&lt;/arg&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "argument")
public class Argument extends TaskVariable
{
    /**
     * Null while unset; isEscaped() reads it as false.
     */
    @XmlAttribute
    protected Boolean escaped;

    /**
     * Only the delimiter given in the pipeline. It is null when the attribute is absent, and
     * getListDelimiter() then falls back to the descriptor.
     */
    @XmlAttribute
    protected String listDelimiter;

    /**
     * Not part of the XML. It is bound through setDescriptor() or the constructor, and is null
     * until then.
     */
    @XmlTransient
    protected ArgumentDescriptor descriptor;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public Argument()
    {
        super();
    }

    /**
     * Create an argument already bound to its descriptor.
     * @param name The argument name.
     * @param descriptor The argument descriptor.
     */
    public Argument(String name, ArgumentDescriptor descriptor)
    {
        super(name);
        // Bound at once, so getListDelimiter() can fall back to the descriptor straight away.
        this.descriptor = descriptor;
    }

    @Override
    public TaskVariableSet getClassification()
    {
        return TaskVariableSet.ARGUMENT;
    }

    @Override
    public ArgumentDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Bind this argument to its entry in the task descriptor.
     * @param descriptor The argument descriptor.
     */
    public void setDescriptor(ArgumentDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Test whether the value has Java escapes to be turned into characters before
     * variables are expanded.
     * @return The flag; {@code false} when unset.
     */
    public boolean isEscaped()
    {
        return escaped == null ? false : escaped.booleanValue();
    }

    /**
     * Get the delimiter between the elements of this argument's list value: the one
     * given in the pipeline, else the descriptor's.
     * @return The list delimiter.
     */
    @Override
    public String getListDelimiter()
    {
        if (listDelimiter != null)
        {
            return listDelimiter;
        }
        // The precedence is the attribute, then the descriptor, then DEFAULT_DELIMITER. An empty
        // attribute is not null, so it is returned as it is.
        return descriptor == null ? ArgumentDescriptor.DEFAULT_DELIMITER : descriptor.getListDelimiter();
    }
}

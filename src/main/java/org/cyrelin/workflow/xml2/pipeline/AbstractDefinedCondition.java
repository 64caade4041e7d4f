package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A condition on whether a value is "defined": whether its variables can all be
 * expanded, for example {@code <whenDefined>${adapterFile}</whenDefined>}.
 * <p>
 * A value that expands to an empty string counts as not defined unless
 * {@code emptyIsDefined} is set.
 * </p>
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractDefinedCondition extends SimpleTaskCondition
{
    /**
     * The class is XmlTransient, so this field is mapped into each subclass's element. Null while
     * unset and then not written back; isEmptyIsDefined() reads it as false.
     */
    @XmlAttribute
    protected Boolean emptyIsDefined;

    /**
     * JAXB needs a no-argument constructor to unmarshal the subclasses.
     */
    protected AbstractDefinedCondition()
    {
        super();
    }

    /**
     * Create a condition.
     * @param taskBecomes What the task becomes when the condition holds, or {@code null}
     * for the default.
     * @param value The value to test.
     * @param emptyIsDefined Whether an empty value counts as defined, or {@code null}
     * for the default ({@code false}).
     */
    protected AbstractDefinedCondition(ConditionBecomes taskBecomes, String value, Boolean emptyIsDefined)
    {
        // The value under test goes to the superclass; only the flag is kept here.
        super(taskBecomes, value);
        this.emptyIsDefined = emptyIsDefined;
    }

    /**
     * Test whether a value that expands to an empty string counts as defined.
     * @return The flag; {@code false} when unset.
     */
    public boolean isEmptyIsDefined()
    {
        return emptyIsDefined == null ? false : emptyIsDefined.booleanValue();
    }
}

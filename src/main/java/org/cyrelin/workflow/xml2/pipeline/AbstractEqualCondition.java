package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.cyrelin.workflow.assembly.PipelineConfigurationException;

/**
 * A condition comparing two values once their variables have been expanded:
 * <pre>
 * &lt;whenEqual caseSensitive="false"&gt;
 *   &lt;first&gt;${aligner}&lt;/first&gt;
 *   &lt;second&gt;bwa&lt;/second&gt;
 * &lt;/whenEqual&gt;
 * </pre>
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractEqualCondition extends TaskCondition
{
    /**
     * JAXB does not reject a missing element unless the document is validated against the schema,
     * so either value can be null; validate() checks for that.
     */
    @XmlElement(required = true)
    protected String first;

    @XmlElement(required = true)
    protected String second;

    /**
     * Null while unset; isCaseSensitive() reads it as true.
     */
    @XmlAttribute
    protected Boolean caseSensitive;

    /**
     * JAXB needs a no-argument constructor to unmarshal the subclasses.
     */
    protected AbstractEqualCondition()
    {
        super();
    }

    /**
     * Create a condition.
     * @param taskBecomes What the task becomes when the condition holds, or {@code null}
     * for the default.
     * @param first The first value.
     * @param second The second value.
     * @param caseSensitive Whether the comparison is case sensitive, or {@code null}
     * for the default ({@code true}).
     */
    protected AbstractEqualCondition(ConditionBecomes taskBecomes, String first, String second, Boolean caseSensitive)
    {
        super(taskBecomes);
        this.first = first;
        this.second = second;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Get the first value before variable expansion.
     * @return The first value.
     */
    public String getFirst()
    {
        return first;
    }

    /**
     * Get the second value before variable expansion.
     * @return The second value.
     */
    public String getSecond()
    {
        return second;
    }

    /**
     * Test whether the comparison is case sensitive.
     * @return The flag; {@code true} when unset.
     */
    public boolean isCaseSensitive()
    {
        return caseSensitive == null ? true : caseSensitive.booleanValue();
    }

    /**
     * Both values must be given. An empty value is allowed.
     */
    @Override
    void validate(PipelineConfigurationException configurationException, Task task)
    {
        // The superclass checks run first, and this check runs whatever their outcome.
        super.validate(configurationException, task);

        // Only null fails. An empty element reads as an empty string and passes, so comparing
        // against an empty value stays possible.
        if (first == null || second == null)
        {
            configurationException.add(task, "The \"" + getConditionName() + "\" condition needs both a first and a second value.");
        }
    }
}

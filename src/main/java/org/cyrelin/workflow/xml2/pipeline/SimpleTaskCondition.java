package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;

/**
 * A task condition on a single value, given as the text of its element,
 * for example {@code <whenOn>${doQualityControl}</whenOn>}. The value is expanded
 * with the pipeline variables when the condition is evaluated.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SimpleTaskCondition extends TaskCondition
{
    /**
     * This is the raw text. Variables in it are expanded only when the condition is evaluated.
     */
    @XmlValue
    protected String value;

    /**
     * JAXB needs a no-argument constructor to unmarshal the subclasses.
     */
    protected SimpleTaskCondition()
    {
        super();
    }

    /**
     * This constructor leaves value null, so validate reports the condition unless a value is set
     * later.
     */
    protected SimpleTaskCondition(ConditionBecomes taskBecomes)
    {
        super(taskBecomes);
    }

    protected SimpleTaskCondition(String value)
    {
        super();
        this.value = value;
    }

    protected SimpleTaskCondition(ConditionBecomes taskBecomes, String value)
    {
        super(taskBecomes);
        this.value = value;
    }

    /**
     * Get the condition's value before variable expansion.
     * @return The raw value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * The value must not be blank.
     */
    @Override
    void validate(PipelineConfigurationException configurationException, Task task)
    {
        // The base checks run first. Problems are gathered into the exception, not thrown, so
        // every fault of the task is listed together.
        super.validate(configurationException, task);

        // isBlank covers null, empty and whitespace-only text, e.g. "<whenOn>  </whenOn>". It
        // looks at the raw value, so text that only expands to blank passes here.
        if (StringUtils.isBlank(value))
        {
            configurationException.add(task, "The \"" + getConditionName() + "\" condition has no value.");
        }
    }
}

package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * What a task becomes when the condition attached to it holds. When the
 * condition does not hold, the task becomes the other of the two.
 * <p>
 * A required task runs; an optional task is skipped unless another task
 * depends on it.
 * </p>
 */
@XmlEnum
public enum ConditionBecomes
{
    /**
     * The XML words are the lower-case values. Renaming a constant leaves the XML unchanged;
     * changing a value does not.
     */
    @XmlEnumValue("required")
    REQUIRED,

    @XmlEnumValue("optional")
    OPTIONAL
}

package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Where a task variable gets its value from.
 */
@XmlEnum
public enum VariableOrigin
{
    /**
     * The variable has its own value, given in the pipeline or taken from the
     * default of its descriptor.
     */
    @XmlEnumValue("value")
    VALUE,

    /**
     * The value comes from a variable of a task this task depends on, named by
     * the variable's {@code dependency} and {@code reference}.
     */
    @XmlEnumValue("dependency")
    DEPENDENCY,

    /**
     * The value comes from a variable of an enclosing (parent) task.
     */
    @XmlEnumValue("inherited")
    INHERITED
}

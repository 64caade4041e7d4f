package org.cyrelin.workflow.xml2.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How necessary an input or output of a task is. The constants are declared from the most to the
 * least necessary, and {@link #isRequired(IORequired)} relies on that order.
 */
@XmlEnum
public enum IORequired
{
    /**
     * The file must be there; its absence is an error. The default level.
     */
    @XmlEnumValue("must")
    MUST,

    /**
     * The file is nice to have: it is checked for, but a task can do without it.
     */
    @XmlEnumValue("nice")
    NICE,

    /**
     * The file is optional and need not be defined at all.
     */
    @XmlEnumValue("optional")
    OPTIONAL;

    /**
     * Whether this level is at least as necessary as the given one. For example
     * MUST.isRequired(NICE) and NICE.isRequired(NICE) are true, OPTIONAL.isRequired(NICE) and
     * NICE.isRequired(MUST) are false.
     *
     * @param minimumRequired The least necessary level that counts as required.
     * @return True if this level is <code>minimumRequired</code> or more necessary.
     */
    public boolean isRequired(IORequired minimumRequired)
    {
        // Depends on the declaration order MUST(0), NICE(1), OPTIONAL(2), where a lower ordinal is
        // more necessary. For example, NICE.isRequired(OPTIONAL) is 1 <= 2, which is true.
        // Reordering or inserting constants changes every result. A null argument throws
        // NullPointerException.
        return ordinal() <= minimumRequired.ordinal();
    }
}

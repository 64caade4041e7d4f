package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Which occurrence of the string to remove is replaced when the file name of an implicit output
 * is derived from that of its output.
 */
@XmlEnum
public enum ImplicitOutputNumber
{
    /**
     * The first occurrence. With nothing to remove, the insert goes before the name.
     */
    @XmlEnumValue("first")
    FIRST,

    /**
     * The last occurrence. With nothing to remove, the insert goes after the name. The default.
     */
    @XmlEnumValue("last")
    LAST,

    /**
     * Every occurrence. With nothing to remove, the insert goes after the name.
     */
    @XmlEnumValue("all")
    ALL;
}

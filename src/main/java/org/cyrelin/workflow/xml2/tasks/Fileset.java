package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The plurality of a task input or output: how many files it stands for.
 */
@XmlEnum
public enum Fileset
{
    /**
     * Exactly one file. The default.
     */
    @XmlEnumValue("single")
    SINGLE,

    /**
     * A set of files.
     */
    @XmlEnumValue("multiple")
    MULTIPLE;
}

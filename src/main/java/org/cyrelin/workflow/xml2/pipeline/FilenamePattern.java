package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How a file name or a value is matched.
 */
@XmlEnum
public enum FilenamePattern
{
    /**
     * The text is taken literally.
     */
    @XmlEnumValue("exact")
    EXACT,

    /**
     * The text is a wild card pattern with {@code *} and {@code ?}.
     */
    @XmlEnumValue("wildcard")
    WILDCARD,

    /**
     * The text is a Java regular expression.
     */
    @XmlEnumValue("regex")
    REGEX
}

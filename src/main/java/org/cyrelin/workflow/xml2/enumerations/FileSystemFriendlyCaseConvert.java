package org.cyrelin.workflow.xml2.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The case conversion applied to the letters A to Z when a value is made safe for use in a file
 * name. Other characters are never changed.
 */
@XmlEnum
public enum FileSystemFriendlyCaseConvert
{
    /**
     * Letters keep their case.
     */
    @XmlEnumValue("same")
    SAME,

    /**
     * Upper case letters become lower case.
     */
    @XmlEnumValue("toLower")
    TO_LOWER,

    /**
     * Lower case letters become upper case.
     */
    @XmlEnumValue("toUpper")
    TO_UPPER;
}

package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The format of the file the software versions of a run are written to.
 */
@XmlEnum
public enum VersionsFileFormat
{
    /**
     * Plain text, one program per line. The default.
     */
    @XmlEnumValue("text")
    TEXT,

    /**
     * An XML document.
     */
    @XmlEnumValue("xml")
    XML;
}

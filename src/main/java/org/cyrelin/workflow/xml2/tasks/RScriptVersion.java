package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The version of an R package used by the task, the package being named by the
 * <code>name</code> attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rscriptVersion")
public class RScriptVersion extends ProgramVersion
{
    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public RScriptVersion()
    {
        // There are no extra fields, so the name attribute alone identifies the package.
        super();
    }
}

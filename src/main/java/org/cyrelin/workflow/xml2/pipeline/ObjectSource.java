package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How the name in a {@link ClassOrBeanName} is to be read.
 */
@XmlEnum
public enum ObjectSource
{
    /**
     * The name is the fully qualified name of a class to instantiate.
     */
    @XmlEnumValue("class")
    CLASS,

    /**
     * The name is the name of a bean in the Spring application context.
     */
    @XmlEnumValue("bean")
    BEAN
}

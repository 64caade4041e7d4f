package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How the program of a task is run. The meaning of the program's <code>executable</code>
 * depends on this type.
 */
@XmlEnum
public enum ProgramType
{
    /**
     * A task built into the workflow system. The executable is optional; without it the
     * implementation registered for the kind of pipeline task is used.
     */
    @XmlEnumValue("inbuilt")
    INBUILT,

    /**
     * The executable names a Java class implementing the JavaTask interface, run within the
     * workflow's own JVM.
     */
    @XmlEnumValue("javaClass")
    JAVA_CLASS,

    /**
     * The executable is a Groovy script.
     */
    @XmlEnumValue("groovy")
    GROOVY,

    /**
     * The executable is a command line template, written to a shell script and run as an external
     * process.
     */
    @XmlEnumValue("commandLine")
    COMMAND_LINE,

    /**
     * As COMMAND_LINE, for a command that starts a separate JVM.
     */
    @XmlEnumValue("externalJava")
    EXTERNAL_JAVA;
}

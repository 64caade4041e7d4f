package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The shell that runs the script written for a command line program. Each shell gives the
 * interpreter named on the script's first line and the file name suffix of the script.
 */
@XmlEnum
public enum Shell
{
    /**
     * The standard Bourne-compatible shell. The default.
     */
    @XmlEnumValue("standard")
    STANDARD("/bin/sh", "sh"),

    /**
     * The Bourne-again shell.
     */
    @XmlEnumValue("bash")
    BASH("/bin/bash", "bash"),

    /**
     * The C shell.
     */
    @XmlEnumValue("csh")
    CSH("/bin/csh", "csh");

    /**
     * The path of the interpreter, written after "#!" at the top of the script.
     */
    public final String path;

    /**
     * The file name suffix of scripts for this shell, without the dot.
     */
    public final String suffix;

    private Shell(String path, String suffix)
    {
        // The path goes after "#!" on the script's first line, and the suffix is added without its
        // dot. For example, BASH gives "#!/bin/bash" and the suffix "bash".
        this.path = path;
        this.suffix = suffix;
    }
}

package org.cyrelin.workflow.tracking.versions;

/**
 * The kinds of software whose versions are recorded.
 */
public enum PackageType
{
    /**
     * A program or tool, listed under its own name.
     */
    PROGRAM,

    /**
     * A package of R, listed with the suffix " (R package)".
     */
    R_PACKAGE,

    /**
     * A Java library in a JAR file, listed with the suffix " (JAR)".
     */
    JAR_FILE
}

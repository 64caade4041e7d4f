package org.cyrelin.workflow.tracking.versions;

import java.util.Collection;
import java.util.Collections;

import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;

/**
 * The versions of a single program or package. This is both the result of the extraction
 * and the one program or package it found.
 */
public class SimpleVersions extends ProgramOrPackageInfo implements Versions
{
    /**
     * Constructor for the versions of a program.
     *
     * @param programName The name of the program.
     */
    public SimpleVersions(String programName)
    {
        // A plain program is listed under its own name.
        this(programName, PackageType.PROGRAM);
    }

    /**
     * Constructor for the versions of a program or package of the given kind.
     *
     * @param name The name of the program or package.
     * @param packageType The kind of software.
     */
    public SimpleVersions(String name, PackageType packageType)
    {
        super(name, packageType);
    }

    /**
     * Get this object as the only program found.
     *
     * @return A list holding just this object.
     */
    @Override
    public Collection<ProgramOrPackageInfo> getProgramVersions()
    {
        // The list holds this object itself, so versions added to it later show in the result. The
        // list cannot be modified.
        return Collections.singletonList(this);
    }
}

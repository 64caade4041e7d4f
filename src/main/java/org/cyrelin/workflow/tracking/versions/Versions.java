package org.cyrelin.workflow.tracking.versions;

import java.util.Collection;

import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;

/**
 * The result of one version extraction.
 * <p>
 * A single <code>ProgramVersion</code> of a task descriptor need not correspond to a
 * single piece of software: a class path names many JAR files, each of which is a library
 * with its own version. An extraction therefore gives a collection of programs or packages.
 * </p>
 * <p>
 * Equally, one program may be found with more than one version. A task descriptor can be
 * used by several tasks, each of which may be configured differently (for example to run
 * a different installation of a tool, or in a different container), and each of those
 * configurations is examined. Every distinct version found is kept with the program.
 * </p>
 */
public interface Versions
{
    /**
     * Get the programs or packages found by the extraction, each with the versions
     * found for it.
     *
     * @return The programs or packages found. May be empty, but not null.
     */
    Collection<ProgramOrPackageInfo> getProgramVersions();
}

package org.cyrelin.workflow.tracking;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.tracking.versions.PackageType;

/**
 * A program, R package or Java library together with the version strings found for it.
 * <p>
 * Instances order by name, using the collator for the default locale, then by package
 * type. Two instances with the same name and type compare as equal whatever versions they
 * hold, so that the versions found in several extractions are gathered under one key of a
 * sorted map.
 * </p>
 */
public class ProgramOrPackageInfo implements Comparable<ProgramOrPackageInfo>
{
    /**
     * The name of the program or package.
     */
    protected final String name;

    /**
     * The kind of software this is.
     */
    protected final PackageType packageType;

    /**
     * The versions found, in the order they were found, without repeats.
     */
    private final Set<String> versions = new LinkedHashSet<>();

    /**
     * Constructor.
     *
     * @param name The name of the program or package.
     * @param packageType The kind of software.
     */
    public ProgramOrPackageInfo(String name, PackageType packageType)
    {
        // Neither argument is checked, but compareTo needs both name and packageType to be
        // non-null.
        this.name = name;
        this.packageType = packageType;
    }

    /**
     * Get the name of the program or package.
     *
     * @return The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Add a version string. Leading and trailing white space is removed; a null or
     * blank version is ignored, as is one that is already held.
     *
     * @param version The version to add.
     */
    public synchronized void add(String version)
    {
        // Null, empty and blank input all become null here. Example: "  1.2.3\n" is stored as
        // "1.2.3", and a later "1.2.3" is then a repeat.
        String trimmed = StringUtils.trimToNull(version);
        if (trimmed != null)
        {
            versions.add(trimmed);
        }
    }

    /**
     * Get the versions found for this program or package.
     *
     * @return An unmodifiable view of the versions, in the order they were added.
     */
    public Collection<String> getVersions()
    {
        // The view is live, so versions added later show through it.
        return Collections.unmodifiableSet(versions);
    }

    @Override
    public int compareTo(ProgramOrPackageInfo other)
    {
        // A collator for the default locale is taken on every comparison, so the order follows
        // that locale rather than char codes.
        int result = Collator.getInstance().compare(name, other.name);
        if (result == 0)
        {
            // The collator may see different names as equal; only equal names compare as 0.
            result = name.compareTo(other.name);
        }
        if (result == 0)
        {
            // Enum declaration order, so a program and an R package with the same name are two
            // separate keys.
            result = packageType.compareTo(other.packageType);
        }
        return result;
    }
}

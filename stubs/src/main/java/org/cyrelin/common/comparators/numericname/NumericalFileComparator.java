/*
 * Stand-in for the class of the same name in the maker's common-utils library, which no package
 * registry serves. It provides only the members that this project uses.
 */
package org.cyrelin.common.comparators.numericname;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares {@link File} instances by their paths, taking numbers in the names into account, in
 * the order of {@link NumericalFilenameComparator}. Only the paths as given are compared; the file
 * system is not consulted. Null files are not accepted.
 */
public class NumericalFileComparator implements Comparator<File>, Serializable
{
    /**
     * A shared instance. The comparator holds no state, so it can be used by any number of
     * threads.
     */
    public static final Comparator<File> INSTANCE = new NumericalFileComparator();

    private static final long serialVersionUID = -1462809427353630714L;

    /**
     * Creates a new comparator.
     */
    public NumericalFileComparator()
    {
    }

    /**
     * Compares the paths of two files element by element.
     *
     * @param file1 The first file, not null.
     * @param file2 The second file, not null.
     * @return A negative number, zero or a positive number as <code>file1</code> sorts before,
     * equal to or after <code>file2</code>.
     */
    @Override
    public int compare(File file1, File file2)
    {
        return NumericalFilenameComparator.INSTANCE.compare(file1.getPath(), file2.getPath());
    }
}

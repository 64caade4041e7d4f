/*
 * Stand-in for the class of the same name in the maker's common-utils library, which no package
 * registry serves. It provides only the members that this project uses.
 */
package org.cyrelin.common.comparators.numericname;

import java.io.File;
import java.util.Comparator;

/**
 * <p>Compares file names given as strings, possibly with path elements, taking numbers in the
 * names into account. The names are compared path element by path element, each element as by
 * {@link NumericAwareComparator}, so "lane2/sample10.fq" sorts before "lane10/sample2.fq" and
 * "run/x9.fq" before "run/x10.fq". A path that runs out of elements first sorts first.</p>
 *
 * <p>Both '/' and the platform's separator character separate elements. Null names are not
 * accepted.</p>
 */
public class NumericalFilenameComparator extends NumericAwareComparator
{
    /**
     * A shared instance. The comparator holds no state, so it can be used by any number of
     * threads.
     */
    public static final Comparator<String> INSTANCE = new NumericalFilenameComparator();

    private static final long serialVersionUID = 4187440325766125190L;

    /**
     * Creates a new comparator.
     */
    public NumericalFilenameComparator()
    {
    }

    /**
     * Compares two file names element by element.
     *
     * @param name1 The first file name, not null.
     * @param name2 The second file name, not null.
     * @return A negative number, zero or a positive number as <code>name1</code> sorts before,
     * equal to or after <code>name2</code>.
     */
    @Override
    public int compare(String name1, String name2)
    {
        int start1 = 0;
        int start2 = 0;

        while (true)
        {
            int end1 = endOfElement(name1, start1);
            int end2 = endOfElement(name2, start2);

            int result = compareRegions(name1, start1, end1, name2, start2, end2);
            if (result != 0)
            {
                return result;
            }

            boolean more1 = end1 < name1.length();
            boolean more2 = end2 < name2.length();
            if (!more1 || !more2)
            {
                if (more1 != more2)
                {
                    return more1 ? 1 : -1;
                }
                break;
            }

            start1 = end1 + 1;
            start2 = end2 + 1;
        }

        // Equal element by element, e.g. "f01" and "f1": fall back to the plain string order.
        return name1.compareTo(name2);
    }

    /**
     * Gives the index of the separator that ends the element starting at <code>start</code>, or
     * the length of the name if the element is the last.
     */
    private static int endOfElement(String name, int start)
    {
        int end = start;
        while (end < name.length())
        {
            char c = name.charAt(end);
            if (c == '/' || c == File.separatorChar)
            {
                break;
            }
            end++;
        }
        return end;
    }
}

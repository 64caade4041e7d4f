/*
 * Stand-in for the class of the same name in the maker's common-utils library, which no package
 * registry serves. It provides only the members that this project uses.
 */
package org.cyrelin.common.comparators.numericname;

import java.io.Serializable;
import java.util.Comparator;

/**
 * <p>String comparator that takes numbers in the strings into account. Runs of the digits 0 to 9
 * are compared by their numerical value, everything else character by character, so "file2"
 * sorts before "file10" and "run9b" before "run10a".</p>
 *
 * <p>Numbers of any length are compared without conversion, so long digit runs cannot overflow.
 * Strings that differ only in leading zeros ("file01" and "file1") are equal numerically; they are
 * then put in their plain {@link String} order, so the order is total and consistent with
 * {@link String#equals(Object)}.</p>
 *
 * <p>Null strings are not accepted.</p>
 */
public class NumericAwareComparator implements Comparator<String>, Serializable
{
    private static final long serialVersionUID = -2633012409578064513L;

    /**
     * Creates a new comparator. Instances hold no state.
     */
    public NumericAwareComparator()
    {
    }

    /**
     * Compares two strings, digit runs by value and other characters by character code.
     *
     * @param s1 The first string, not null.
     * @param s2 The second string, not null.
     * @return A negative number, zero or a positive number as <code>s1</code> sorts before,
     * equal to or after <code>s2</code>.
     */
    @Override
    public int compare(String s1, String s2)
    {
        int result = compareRegions(s1, 0, s1.length(), s2, 0, s2.length());
        return result != 0 ? result : s1.compareTo(s2);
    }

    /**
     * Compares a region of one string with a region of another, digit runs by value and other
     * characters by character code. Leading zeros do not count, so this gives zero for
     * "x007" and "x7"; {@link #compare(String, String)} settles such ties.
     *
     * @param s1 The first string.
     * @param start1 The index of the first character of the region in <code>s1</code>.
     * @param end1 The index after the last character of the region in <code>s1</code>.
     * @param s2 The second string.
     * @param start2 The index of the first character of the region in <code>s2</code>.
     * @param end2 The index after the last character of the region in <code>s2</code>.
     * @return A negative number, zero or a positive number as the first region sorts before,
     * equal to or after the second.
     */
    protected int compareRegions(String s1, int start1, int end1, String s2, int start2, int end2)
    {
        int i1 = start1;
        int i2 = start2;

        while (i1 < end1 && i2 < end2)
        {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);

            if (isDigit(c1) && isDigit(c2))
            {
                // Find the end of both digit runs.
                int runEnd1 = i1;
                while (runEnd1 < end1 && isDigit(s1.charAt(runEnd1)))
                {
                    runEnd1++;
                }
                int runEnd2 = i2;
                while (runEnd2 < end2 && isDigit(s2.charAt(runEnd2)))
                {
                    runEnd2++;
                }

                // Skip leading zeros, keeping at least one digit of each run.
                while (i1 < runEnd1 - 1 && s1.charAt(i1) == '0')
                {
                    i1++;
                }
                while (i2 < runEnd2 - 1 && s2.charAt(i2) == '0')
                {
                    i2++;
                }

                // Without leading zeros the longer run is the bigger number. Runs of the same
                // length compare digit by digit.
                int length1 = runEnd1 - i1;
                int length2 = runEnd2 - i2;
                if (length1 != length2)
                {
                    return length1 < length2 ? -1 : 1;
                }

                for (; i1 < runEnd1; i1++, i2++)
                {
                    char d1 = s1.charAt(i1);
                    char d2 = s2.charAt(i2);
                    if (d1 != d2)
                    {
                        return d1 < d2 ? -1 : 1;
                    }
                }
            }
            else
            {
                if (c1 != c2)
                {
                    return c1 < c2 ? -1 : 1;
                }
                i1++;
                i2++;
            }
        }

        // One region is a prefix of the other (numerically): the shorter one comes first.
        boolean more1 = i1 < end1;
        boolean more2 = i2 < end2;
        if (more1 == more2)
        {
            return 0;
        }
        return more1 ? 1 : -1;
    }

    /**
     * Only the ASCII digits count. Digits of other scripts are compared as characters.
     */
    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }
}

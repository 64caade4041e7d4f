package org.cyrelin.workflow.util;

import java.util.Comparator;

import org.apache.commons.collections4.comparators.NullComparator;

/**
 * <p>Compares filenames (possibly with path elements) given as Strings,
 * taking numbers in the names into account. Kept for compatibility; the
 * implementation lives in
 * {@link org.cyrelin.common.comparators.numericname.NumericalFilenameComparator}.</p>
 * 
 * @see NumericAwareComparator
 */
@Deprecated
public class NumericalFilenameComparator extends org.cyrelin.common.comparators.numericname.NumericalFilenameComparator
{
    /**
     * NullComparator sorts null filenames after all non-null ones instead of passing them to the
     * wrapped comparator.
     */
    public static final Comparator<String> INSTANCE = new NullComparator(new NumericalFilenameComparator());

    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8329011934471979100L;
}

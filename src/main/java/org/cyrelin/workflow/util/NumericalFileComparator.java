package org.cyrelin.workflow.util;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.collections4.comparators.NullComparator;

/**
 * Compares {@link File} instances taking numbers in their names into account.
 * Kept for compatibility; the implementation lives in
 * {@link org.cyrelin.common.comparators.numericname.NumericalFileComparator}.
 * 
 * @see NumericAwareComparator
 */
@Deprecated
public class NumericalFileComparator extends org.cyrelin.common.comparators.numericname.NumericalFileComparator
{
    /**
     * NullComparator sorts null files after all non-null ones instead of passing them to the
     * wrapped comparator.
     */
    public static final Comparator<File> INSTANCE = new NullComparator(new NumericalFileComparator());

    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -5976360642958764894L;
}

package org.cyrelin.workflow.util;

import java.util.Comparator;

import org.apache.commons.collections4.comparators.NullComparator;

/**
 * <p>String comparator that takes numbers in names into account.
 * Kept for compatibility; the implementation lives in
 * {@link org.cyrelin.common.comparators.numericname.NumericAwareComparator}.</p>
 * 
 * <p>{@link #INSTANCE} wraps it in a {@link NullComparator}.</p>
 */
@Deprecated
public class NumericAwareComparator extends org.cyrelin.common.comparators.numericname.NumericAwareComparator
{
    /**
     * NullComparator sorts null strings after all non-null ones instead of passing them to the
     * wrapped comparator.
     */
    public static final Comparator<String> INSTANCE = new NullComparator(new NumericAwareComparator());

    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8678162126138677369L;
}

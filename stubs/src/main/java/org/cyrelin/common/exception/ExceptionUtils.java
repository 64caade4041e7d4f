/*
 * Stand-in for the class of the same name in the maker's common-utils library, which no package
 * registry serves. It provides only the members that this project uses.
 */
package org.cyrelin.common.exception;

import java.util.List;

/**
 * Static helpers for exceptions.
 */
public abstract class ExceptionUtils
{
    protected ExceptionUtils()
    {
        // Not for instantiation.
    }

    /**
     * Finds the innermost cause of an exception by following {@link Throwable#getCause()} to the
     * end of the chain. A chain that loops back on itself ends at the last exception before the
     * loop.
     *
     * @param t The exception to look into.
     * @return The deepest cause of <code>t</code>, <code>t</code> itself if it has no cause, or
     * null if <code>t</code> is null.
     */
    public static Throwable innermostThrowable(Throwable t)
    {
        List<Throwable> chain = org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(t);
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }
}

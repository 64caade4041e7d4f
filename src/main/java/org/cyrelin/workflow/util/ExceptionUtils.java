package org.cyrelin.workflow.util;

/**
 * Only forwards to the common-utils class. New code should call that class directly.
 */
@Deprecated
public abstract class ExceptionUtils
{

    protected ExceptionUtils()
    {
        // Not for instantiation.
    }

    /**
     * <p>Delegates to {@link org.cyrelin.common.exception.ExceptionUtils#innermostThrowable(Throwable)}.</p>
     * @deprecated The functionality in this method should be used from the common-utils project.
     */
    @Deprecated
    public static Throwable innermostThrowable(Throwable t)
    {
        return org.cyrelin.common.exception.ExceptionUtils.innermostThrowable(t);
    }
}

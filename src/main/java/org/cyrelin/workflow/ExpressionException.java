package org.cyrelin.workflow;

/**
 * Raised when a string containing variable references cannot be expanded to its final value.
 * It is unchecked, as expansion happens in many places that declare no exceptions.
 */
public class ExpressionException extends RuntimeException
{
    private static final long serialVersionUID = 2914838310367124175L;

    /**
     * @param message A description of the problem.
     */
    public ExpressionException(String message)
    {
        // The message is the only detail kept here. Subclasses add the name of the variable
        // concerned.
        super(message);
    }
}

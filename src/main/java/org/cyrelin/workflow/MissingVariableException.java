package org.cyrelin.workflow;

/**
 * Raised when an expression refers to a variable, environment variable or system property
 * that is not defined.
 */
public class MissingVariableException extends ExpressionException
{
    private static final long serialVersionUID = -6185097035260442630L;

    /**
     * The name of the variable that could not be found.
     */
    private final String variableName;

    /**
     * @param variableName The name of the undefined variable, without the <code>${}</code> or
     * <code>@{}</code> around it.
     * @param message A description of the problem.
     */
    public MissingVariableException(String variableName, String message)
    {
        super(message);
        // Held apart from the message so callers need not parse text. It holds only letters,
        // digits, underscores and dots, as the reference pattern allows.
        this.variableName = variableName;
    }

    /**
     * Get the name of the variable that is not defined.
     * @return The variable name.
     */
    public String getVariableName()
    {
        return variableName;
    }
}

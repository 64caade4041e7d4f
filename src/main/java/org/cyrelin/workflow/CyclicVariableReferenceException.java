package org.cyrelin.workflow;

/**
 * Raised when the value of a variable refers back to itself, directly or through other
 * variables, so that it can never be fully expanded. For example <code>a=${b}</code> with
 * <code>b=${a}</code>.
 */
public class CyclicVariableReferenceException extends ExpressionException
{
    private static final long serialVersionUID = 4469012917233470258L;

    /**
     * The name of the variable that was met a second time while being expanded.
     */
    private final String variableName;

    /**
     * @param variableName The name of the variable whose expansion led back to itself.
     * @param message A description of the problem.
     */
    public CyclicVariableReferenceException(String variableName, String message)
    {
        // Only the message goes to the superclass. The name is kept apart so callers can report
        // which variable cycled without parsing the message.
        super(message);
        this.variableName = variableName;
    }

    /**
     * Get the name of the variable whose expansion led back to itself.
     * @return The variable name.
     */
    public String getVariableName()
    {
        return variableName;
    }
}

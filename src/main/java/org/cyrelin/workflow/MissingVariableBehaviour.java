package org.cyrelin.workflow;

/**
 * What {@link PipelineConfig#formatString(String, MissingVariableBehaviour)} does when a
 * <code>${name}</code> or <code>@{name}</code> reference names nothing that is defined.
 */
public enum MissingVariableBehaviour
{
    /**
     * Throw a {@link MissingVariableException} naming the undefined variable.
     */
    FAIL,

    /**
     * Log a warning and replace the reference with an empty string.
     */
    WARNING,

    /**
     * Replace the reference with an empty string without saying anything.
     */
    NOTHING;
}
